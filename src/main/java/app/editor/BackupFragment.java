/*
 * Manages configuration backups. The list starts with four fixed rows: create a backup in the
 * backup directory, export to a chosen document, import from the package named by
 * Constants.FREE_PACKAGE_NAME, and open a file. These are followed by one row per .bak file found
 * in the backup directory. File work runs in a BackupAsyncTask whose single BackupTask returns a
 * string that onRestoreResult decodes. The running task is kept in a static field, reattached in
 * onCreate and detached in onDestroy so a recreated fragment still receives the result. The import
 * from the other package instead uses a broadcast receiver that writes each received file under
 * the data directory.
 */
package app.editor;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.landetro.xedgepro.ApplicationMain;
import com.landetro.xedgepro.R;

import app.core.Action;
import app.core.Action.InternalCommandAction;
import app.core.ConfigSync;
import app.core.ModuleSettings;
import app.core.SettingsStore;
import app.ui.BaseListFragment;
import app.ui.BaseListFragment.ListItem;
import app.ui.ChoiceDialog;
import app.ui.ConfirmDialog;
import app.ui.ProgressDialog;
import app.ui.TextInputDialog;
import app.util.AppUtils;
import app.util.Constants;
import app.util.FileUtils;
import app.util.Logger;
import app.util.ZipArchive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/* 备份配置文件，导入/导出/备份/还原/删除 */
public class BackupFragment extends BaseListFragment {
    /**
     * The backup directory, and an older location whose contents moveLegacyBackups moves into it;
     * both end with a separator so file names are appended directly.
     */
    private static final String XEDGE_DIR;
    private static final String LEGACY_DIR;
    static {
        String dir = Environment.getExternalStorageDirectory().getAbsolutePath();
        // When the storage root ends with the package name, that suffix and the separator before
        // it are cut off, e.g. "/sdcard/" + PACKAGE_NAME becomes "/sdcard".
        if (dir.endsWith(Constants.PACKAGE_NAME)) {
            dir = dir.substring(0, dir.length() - Constants.PACKAGE_NAME.length() - 1);
        }
        XEDGE_DIR = dir + "/XEdgePro/";
        LEGACY_DIR = dir + "/Android/data/XEdgePro/";
    }

    /**
     * Static so the task outlives the fragment instance that started it; onPostExecute clears it.
     */
    private static BackupAsyncTask runningTask = null;
    /**
     * Rebuilt by getItemCount; entry i belongs to list row i + 4.
     */
    private ArrayList<File> backups;
    private boolean hasModuleAccess = false;
    /**
     * True while a task or import is in progress: onItemClick then ignores taps, and handleBack
     * ends the import instead of leaving.
     */
    private boolean working = false;

    @Override
    protected void onFragmentResult(Bundle attachments, int requestId) {
        if (attachments == null) return;

        // Request 1 is the restore/delete/rename choice for a backup row, 2 the import
        // confirmation, and 3 the new name typed for a rename.
        switch (requestId) {
            case 1: {
                int action = attachments.getInt("result", -1);
                int item = getSelectedPosition();
                switch (action) {
                    case 0: {
                        // Choice 0 restores from the file behind the selected row; the row index
                        // minus 4 gives its backups entry.
                        runTask(new RestoreFileTask(backups.get(item - 4).getPath()));
                        break;
                    }
                    case 1: {
                        try {
                            // The file, its entry and its row are removed together so row i + 4
                            // keeps mapping to entry i.
                            backups.get(item - 4).delete();
                            backups.remove(item - 4);
                            notifyItemRemoved(item);
                        } catch (Throwable th) {
                            showError(th);
                        }
                        break;
                    }
                    case 2: {
                        showDialogForResult(new TextInputDialog()
                                .setup(getStringText(R.string.enter_name), null, getBackupName(item), 8, 64), 3);
                        break;
                    }
                }
                break;
            }

            case 2: {
                if (! attachments.getBoolean("result", false)) break;
                try {
                    beginImport();
                } catch (Throwable th) {
                    showError(th);
                }
                break;
            }

            case 3: {
                CharSequence cs = attachments.getCharSequence("result", null);
                // Empty or whitespace-only names are ignored.
                if ((cs == null) || (cs.length() <= 0)) break;
                String name = cs.toString().trim();
                if (name.length() <= 0) break;
                int index = getSelectedPosition();
                String newFile = XEDGE_DIR + name + ".bak";
                File f = backups.get(index - 4);
                // Renaming to the same path does nothing.
                if (newFile.equals(f.getAbsolutePath())) break;
                f = new File(newFile);
                // On success, both the entry and the row text are updated so later restores use
                // the new path.
                if (backups.get(index - 4).renameTo(f)) {
                    backups.set(index - 4, f);
                    ((ListItem) getItemView(index)).setText(name);
                } else {
                    Logger.log("Failed to rename to " + newFile);
                }
            }
        }
    }

    @Override
    protected View createItemView(int index) {
        ListItem item;
        switch (index) {
            case 0: {
                item = new ListItem(getStringText(R.string.add_backup), null);
                // Dimmed rather than disabled, so a tap still reaches onItemClick and reports the
                // missing permission.
                if (!canAccessStorage(getContext())) {
                    item.setDimmed(true);
                }
                break;
            }

            case 1: {
                item = new ListItem(getStringText(R.string.add_backup_to), null);
                break;
            }

            case 2: {
                item = new ListItem(getStringText(R.string.import_from_free_version), null);
                // Enabled only when isModuleInstalled found the other package during the last
                // getItemCount.
                item.setEnabled(hasModuleAccess);
                break;
            }

            case 3: {
                item = new ListItem(getStringText(R.string.open_from), null);
                break;
            }

            default: {
                item = new ListItem(getBackupName(index));
                break;
            }
        }

        return item;
    }

    @Override
    protected void onItemClick(int index) {
        if (working) {
            Logger.log("working...");
            return;
        }
        switch (index) {
            case 0: {
                if (canAccessStorage(getContext())) {
                    runTask(new CreateBackupTask());
                } else {
                    showMessageRes(R.string.permission_denied);
                }
                break;
            }

            case 1: {
                createBackupFile();
                break;
            }

            case 2: {
                if (hasModuleAccess) {
                    showDialogForResult(new ConfirmDialog()
                            .setMessage(getStringText(R.string.check_import_from_free_version)), 2);
                }
                break;
            }

            case 3: {
                pickBackupFile();
                break;
            }

            default: {
                // Any backup row opens the restore/delete/rename chooser; the choice returns as
                // request 1 and getSelectedPosition identifies the row.
                showDialogForResult(new ChoiceDialog()
                        .setItems(new CharSequence[]{getStringText(R.string.restore),
                                getStringText(R.string.delete), getStringText(R.string.rename)}), 1);
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) return;
        Uri uri = data.getData();
        Activity activity = getActivity();
        if ((uri != null) && (activity != null)) {
            try {
                ContentResolver cr = activity.getContentResolver();
                BackupTask task;
                // Request 1 comes from pickBackupFile, request 2 from createBackupFile.
                if (requestCode == 1) {
                    // 1. 获取输入流
                    if (getFileSize(cr, uri) > 20971520) { // 20MB
                        showMessageRes(R.string.invalid_file);
                        return;
                    }
                    InputStream is = cr.openInputStream(uri);
                    if (is == null) throw new IOException("Failed to open input stream!");
                    // 2. 获取临时文件路径
                    String tmpFile = activity.getCacheDir() + "/tmp.bak";
                    // 3. 执行导入
                    task = new ImportStreamTask(is, tmpFile);
                }
                else if (requestCode == 2) {
                    // 1. 获取输出流
                    OutputStream os = cr.openOutputStream(uri);
                    if (os == null) throw new IOException("Failed to open output stream!");
                    // 2. 获取临时文件路径
                    String tmpFile = activity.getCacheDir() + "/tmp.bak";
                    // 3. 执行导出
                    task = new ExportTask(os, tmpFile);
                }
                else {
                    Logger.log(Arrays.toString(new File(XEDGE_DIR + "XEdgePro").list()));
                    return;
                }
                runTask(task);
            } catch (Throwable e) {
                showError(e);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets a task started by an earlier instance deliver its result here.
        if (runningTask != null) {
            runningTask.attach(this);
        }
        // Runs on every creation; nothing happens if the legacy directory is absent, and any
        // failure is swallowed.
        moveLegacyBackups();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (runningTask != null) {
            runningTask.attach(null);
        }
    }

    @Override
    protected void handleBack() {
        if (working) {
            // A non-null message makes onImportFinished dismiss the dialog and show the text
            // without restarting.
            onImportFinished(getStringText(R.string.action_abort).toString());
        } else {
            super.handleBack();
        }
    }

    @Override
    protected int getItemCount() {
        File[] files = new File(XEDGE_DIR).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Only names ending in .bak are listed, in the order listFiles returns.
                return name.endsWith(".bak");
            }
        });
        // listFiles returns null when the directory is missing or unreadable, which gives an empty
        // list.
        if (files == null) {
            backups = new ArrayList<>();
        } else {
            Collections.addAll(backups = new ArrayList<>(files.length), files);
        }
        // Re-checked on every rebuild so row 2 follows the current install state.
        hasModuleAccess = isModuleInstalled();
        // 前 4 项为固定操作，其后为备份文件
        return 4 + backups.size();
    }

    @Override
    protected void initToolbar() {
        super.initToolbar();
        setTitleRes(R.string.backups);
    }

    private void runTask(BackupTask task) {
        (runningTask = new BackupAsyncTask(this)).execute(task);
    }

    /**
     * Runs one BackupTask off the main thread; a thrown error becomes errMsg and a null result.
     */
    private static class BackupAsyncTask extends AsyncTask<BackupTask, Void, String> {
        private String errMsg = null;
        private BackupFragment fragment;

        BackupAsyncTask(BackupFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected String doInBackground(BackupTask... args) {
            try {
                // Only the first task passed is run.
                return args[0].run();
            } catch (Throwable th) {
                Logger.error(th);
                errMsg = th.getMessage();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String name) {
            // fragment is null after onDestroy when no new instance has attached, and the result
            // is then dropped.
            runningTask = null;
            if (fragment != null) fragment.onRestoreResult(name, errMsg);
        }

        void attach(BackupFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected void onPreExecute() {
            if (fragment != null) {
                fragment.working = true;
                // The progress dialog uses request 0; onRestoreResult finds it again through
                // getTaggedFragment.
                fragment.showDialogForResult(new ProgressDialog(), 0);
            }
        }
    }

    private void onRestoreResult(String name, String errMsg) {
        Fragment f = getTaggedFragment();
        if (f instanceof ProgressDialog) ((ProgressDialog) f).dismiss();
        working = false;

        // An empty string means the export finished; a non-null name means a new backup was
        // created; null with an error shows the error; null without one means settings were
        // restored.
        if ("".equals(name)) {
            showMessageRes(R.string.saved);
        } else if (name != null) { // 导出备份成功
            backups.add(new File(XEDGE_DIR + name + ".bak"));
            reloadItems();
        } else if (errMsg != null) {
            // RestoreFileTask throws this exact message when the archive check fails, and it maps
            // to the localized invalid-file text.
            if ("Invalid file!".equals(errMsg)) {
                showMessageRes(R.string.invalid_file);
            } else {
                showMessage(errMsg);
            }
        } else {
            restartAfterRestore();
        }
    }

    private void restartAfterRestore() {
        showMessage(getStringText(R.string.settings_restored));
        try {
            // A failure here is only logged, so the device notification below still runs.
            getAppInstance().reloadSettings();
            getActivity().recreate();
        } catch (Throwable th) {
            Logger.error(th);
        }
        // 向设备广播还原
        Context context = getAppContext();
        // With the sync permission the restored files are sent in the background; otherwise an
        // internal command is performed instead.
        if (ConfigSync.hasPermission(context)) {
            Logger.log("send files after restored.");
            ConfigSync.readFilesInBackground(context, true);
        } else {
            Logger.log("notify restore.");
            Action.perform(context, new InternalCommandAction(25, ""));
        }
    }

    static boolean canAccessStorage(Context context) {
        // On API 30+ without legacy storage, all-files access decides. Below API 23 access is
        // granted, and otherwise the runtime write permission decides.
        return ((Build.VERSION.SDK_INT >= 30) && ! Environment.isExternalStorageLegacy()) ?
                Environment.isExternalStorageManager() :
                ((Build.VERSION.SDK_INT < 23) || (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED));
    }

    /**
     * 获取文件大小
     * @param cr ContentResolver
     * @param uri File or content Uri
     * @return 不能获取大小返回 -1
     */
    private static long getFileSize(ContentResolver cr, Uri uri) {
        String scheme = uri.getScheme();
        try {
            // Resource URIs report -1, file URIs use File.length, and other URIs use the
            // descriptor length, which is itself -1 when unknown. Any exception also yields -1.
            if (ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme)) {
                return -1;
            } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                if (uri.getPath() != null) {
                    return new File(uri.getPath()).length();
                }
            } else {
                AssetFileDescriptor afd = cr.openAssetFileDescriptor(uri, "r", null);
                if (afd != null) {
                    try { return afd.getLength(); } finally { afd.close(); }
                }
            }
        } catch (Throwable ignored) {}

        return -1;
    }

    private static void setBackupMimeType(Intent intent) {
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra("android.content.extra.SHOW_ADVANCED", true);

        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension("bak");
        // When the platform maps no MIME type to .bak, any type is accepted.
        intent.setType((type != null) ? type : "*/*");
    }

    private boolean isModuleInstalled() {
        // 1. from module prefs
        if (ApplicationMain.isModuleActivated()) {
            if (new File(ModuleSettings.PREFS_PATH.replace(Constants.PACKAGE_NAME, Constants.FREE_PACKAGE_NAME)).exists()) {
                return true;
            }
        }

        // 2. directly
        try {
            // The package manager throws for a package that is not installed, which maps to false.
            getAppContext().getPackageManager().getApplicationInfo(Constants.FREE_PACKAGE_NAME, 0);
            return true;
        } catch (Throwable th) {
            return false;
        }
    }

    private String getBackupName(int item) {
        String name = backups.get(item - 4).getName();
        // Drops the 4-character ".bak" extension, e.g. "abc.bak" gives "abc".
        return name.substring(0, name.length() - 4);
    }

    /**
     * The returned string is decoded by onRestoreResult; an IOException becomes its error message.
     */
    private interface BackupTask {
        String run() throws IOException;
    }

    private static class CreateBackupTask implements BackupTask {
        @Override
        public String run() throws IOException {
            File dir = new File(XEDGE_DIR);
            if (! dir.exists() && ! dir.mkdirs()) {
                throw new IOException("Failed to make dir!");
            }
            String ts;
            // Retries until the timestamp name is unused, so an existing backup with that name is
            // not overwritten.
            do {
                ts = AppUtils.getTimestamp();
            } while (new File(XEDGE_DIR + ts + ".bak").exists());
            new ZipArchive(XEDGE_DIR + ts + ".bak").compress(ConfigSync.SOURCE_PATHS);
            // Returning the name makes onRestoreResult add the new file and reload the rows.
            return ts;
        }
    }

    private void pickBackupFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        setBackupMimeType(intent);
        startActivityForResult(intent, 1);
    }

    private void createBackupFile() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.putExtra(Intent.EXTRA_TITLE, "xposed-edge-pro-backup.bak");
        setBackupMimeType(intent);
        startActivityForResult(intent, 2);
    }

    private static class RestoreFileTask implements BackupTask {
        final File file;
        RestoreFileTask(String file) {
            this.file = new File(file);
        }

        @Override
        public String run() throws IOException {
            ZipArchive zip = new ZipArchive(file);
            // checkEntry on the prefs entry, addressed relative to DATA_DIR, must pass before any
            // current file is deleted.
            if (!zip.checkEntry(ModuleSettings.PREFS_PATH.substring(Constants.DATA_DIR.length()), Constants.BACKUP_SIGNATURE)) {
                throw new IOException("Invalid file!");
            }

            // Current config paths are removed first so files absent from the archive do not
            // remain after extraction.
            FileUtils.deletePaths(ConfigSync.SOURCE_PATHS);
            zip.extractTo(Constants.DATA_DIR);
            // Cached settings are dropped so later reads see the extracted files.
            SettingsStore.invalidateCache();

            // Null with no error tells onRestoreResult that settings were restored.
            return null;
        }
    }

    private static class ImportStreamTask extends RestoreFileTask {
        private final InputStream stream;

        ImportStreamTask(InputStream stream, String tmpFile) {
            super(tmpFile);
            this.stream = stream;
        }

        @Override
        public String run() throws IOException {
            // The picked stream is copied into a temp file because the restore reads a File; the
            // source stream is closed even if the copy fails.
            try (OutputStream os = new FileOutputStream(file)) {
                FileUtils.copyStream(stream, os);
            } finally {
                stream.close();
            }
            super.run();
            // The temp file is removed after the restore, and deletion errors are ignored.
            try { file.delete(); } catch (Throwable ignored) {}
            return null;
        }
    }

    private static class ExportTask implements BackupTask {
        private final OutputStream outputStream;
        private final String tempPath;

        ExportTask(OutputStream outputStream, String tempPath) {
            this.outputStream = outputStream;
            this.tempPath = tempPath;
        }

        @Override
        public String run() throws IOException {
            // Zips the config into a temp file and then streams it to the document; the output
            // stream is closed even if the copy fails.
            ZipArchive zip = new ZipArchive(tempPath);
            zip.compress(ConfigSync.SOURCE_PATHS);
            try (InputStream in = new FileInputStream(tempPath)) {
                FileUtils.copyStream(in, outputStream);
            } finally {
                outputStream.close();
            }
            try { zip.getFile().delete(); } catch (Throwable ignored) {}
            // An empty string signals a finished export.
            return "";
        }
    }

    private void beginImport() {
        waitForImport();
    }

    private void waitForImport() {
        // Set first, so taps and back presses are treated as in progress while replies arrive.
        working = true;
        Context context = getAppContext();

        BroadcastReceiver receiver = null;
        try {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Each reply carries one file as a relative name plus its bytes.
                    byte[] bytes = intent.getByteArrayExtra("buffer");
                    String name = intent.getStringExtra("name");
                    String msg = null;

                    // 不含数据的广播表示导入结束
                    if ((bytes != null) && (name != null)) {
                        try {
                            File file = new File(Constants.DATA_DIR + name);
                            // Names whose canonical path falls outside DATA_DIR, e.g. one starting
                            // with "../", are logged and skipped.
                            String base = new File(Constants.DATA_DIR).getCanonicalPath() + File.separator;
                            if (!file.getCanonicalPath().startsWith(base)) {
                                Logger.log("Error import " + name);
                                return;
                            }
                            File dir = file.getParentFile();
                            // Parent directories are created as needed; after a successful write
                            // the receiver returns and waits for the next broadcast.
                            if (dir.exists() || dir.mkdirs()) {
                                try (FileOutputStream fos = new FileOutputStream(file)) {
                                    fos.write(bytes);
                                }
                                return;
                            } else {
                                Logger.log("Error import " + file.getName());
                                return;
                            }
                        } catch (IOException e) {
                            Logger.error(e);
                            msg = e.getMessage();
                        }
                    }

                    // Reached for the data-less end broadcast (msg null) or after an IOException
                    // (msg set); either way the import ends and the receiver unregisters.
                    finishImport(context, msg);
                }

                private void finishImport(Context context, String msg) {
                    onImportFinished(msg);
                    try {
                        context.unregisterReceiver(this);
                    } catch (Throwable th) {
                        Logger.error(th);
                    }
                }
            };
            // The receiver is registered before openImport so its replies are heard, and the
            // current files are deleted before the import rewrites them.
            context.registerReceiver(receiver, new IntentFilter(ConfigSync.IMPORT_REPLY_ACTION));
            FileUtils.deletePaths(ConfigSync.SOURCE_PATHS);
            ConfigSync.openImport(context);
        } catch (Throwable th) {
            // On failure the flag and the receiver are undone, then the error is rethrown to
            // onFragmentResult, which shows it.
            working = false;
            if (receiver != null) {
                context.unregisterReceiver(receiver);
            }
            throw th;
        }

        showDialogForResult(new ProgressDialog(), 0);
    }

    private void onImportFinished(String msg) {
        working = false;
        // Runs on every end, including abort or error, since some files may already have been
        // replaced.
        SettingsStore.invalidateCache();
        Fragment f = getTaggedFragment();
        if (f instanceof DialogFragment) {
            ((DialogFragment) f).dismiss();
        }

        if (msg != null) {
            showMessage(msg);
            return;
        }

        restartAfterRestore();
    }

    private void moveLegacyBackups() {
        try {
            File f = new File(LEGACY_DIR);
            if (f.exists()) {
                FileUtils.move(f, new File(XEDGE_DIR));
                Logger.log("Backups moved from " + LEGACY_DIR + " to " + XEDGE_DIR);
            }
        } catch (Throwable th) {
        }
    }
}
