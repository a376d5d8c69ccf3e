/*
 * Drives the backup and help screens of MainActivity by clicking rows by their text, the way a
 * user would. Each backup test opens the backups screen in a fresh activity and creates, restores,
 * renames, deletes, exports or imports backups. It then checks the int setting under key 900 as a
 * marker, the files in the backup folder, the toasts shown and whether the hook was told to
 * reload. Background tasks run on other threads, so waitFor polls in real time while idling the
 * main looper. The help test follows link rows and the tour overlay.
 */
package com.landetro.xedgepro;

import static com.landetro.xedgepro.AppStartTest.topContainer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Ui.findText;
import static start.Ui.row;
import static start.Ui.sentActions;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.landetro.xedgepro.ui.ActivityPerformAction;
import com.landetro.xedgepro.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.core.Action;
import app.core.ConfigSync;
import app.core.ModuleSettings;
import app.editor.BackupFragment;
import app.editor.HelpFragment;
import app.util.Constants;
import app.util.FileUtils;
import start.DataFolder;

/** Backups and help, opened from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class BackupHelpTest {
    private ApplicationMain app;
    /**
     * The activity on screen; openBackups and the help test replace it with a fresh MainActivity.
     */
    private Activity activity;

    @Before
    public void setUp() {
        app = (ApplicationMain) RuntimeEnvironment.getApplication();
        // BackupFragment keeps the first external folder it sees: one fixed folder for all tests.
        File external = new File("target/external").getAbsoluteFile();
        // Deleting the folder leaves each test with no backups from earlier tests.
        FileUtils.deleteRecursively(external);
        ShadowEnvironment.setExternalStorageDirectory(external.toPath());
        ShadowEnvironment.addExternalDir(external.getPath());
        // Granted so the backup screen may write to external storage.
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        DataFolder.empty();
    }

    @Test
    public void backUpChangeRestoreBringsTheSettingBack() {
        // The marker 7 is backed up and then overwritten with 8, so a restore must bring 7 back.
        app.getSettings().putInt(app, 900, 7);
        String name = openBackupsAndBackUp();
        app.getSettings().putInt(app, 900, 8);
        // Earlier broadcasts are cleared so hookToldToReload sees only those the restore sends.
        shadowOf(app).clearBroadcastIntents();
        click(name);
        // Item 0 of a backup's menu restores it.
        choose(0);
        waitFor(() -> ShadowToast.showedToast(app.getString(R.string.settings_restored)));
        assertEquals(7, app.getSettings().getInt(900, 0));
        assertTrue(hookToldToReload());
    }

    @Test
    public void renameAndDeleteABackup() throws Exception {
        String name = openBackupsAndBackUp();
        click(name);
        // Item 2 renames the backup: its dialog holds an EditText prefilled with the name, without
        // the .bak ending.
        choose(2);
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        EditText edit = (EditText) ((ViewGroup) shadowOf(input).getView()).getChildAt(0);
        assertEquals(name, edit.getText().toString());
        edit.setText("mine");
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Only the renamed file is left, and the list no longer shows the old name.
        assertArrayEquals(new String[] { "mine.bak" }, backupDir().list());
        assertNull(findText(top().getView(), name));

        click("mine");
        // Item 1 deletes with no confirmation step, so the file is gone as soon as the item is
        // chosen.
        choose(1);
        assertEquals(0, backupDir().list().length);
        assertNull(findText(top().getView(), "mine"));
    }

    @Test
    public void exportToAndImportFromAPickedFileAndRefuseANonBackup() throws Exception {
        app.getSettings().putInt(app, 900, 3);
        openBackups();
        ShadowActivity shadow = shadowOf(activity);
        click(app.getString(R.string.add_backup_to));
        // Export asks the system for a new document; the test answers with a content Uri whose
        // output stream it captures in out.
        ShadowActivity.IntentForResult create = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        Uri exported = Uri.parse("content://picker/export.bak");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(exported, out);
        shadow.receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(exported));
        // The saved toast marks the end of the export, so out then holds the backup's bytes.
        waitFor(() -> ShadowToast.showedToast(app.getString(R.string.saved)));

        app.getSettings().putInt(app, 900, 4);
        // Imports the exported bytes again, which should restore marker 3 over 4.
        pickFile(out.toByteArray());
        waitFor(() -> ShadowToast.showedToast(app.getString(R.string.settings_restored)));
        assertEquals(3, app.getSettings().getInt(900, 0));

        // A zip with the settings entry but without the signature.
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(plain)) {
            // The entry name is the settings path made relative to the data folder, the way a
            // backup stores it.
            zip.putNextEntry(new ZipEntry(ModuleSettings.PREFS_PATH.substring(Constants.DATA_DIR.length())));
            zip.write(1);
        }
        app.getSettings().putInt(app, 900, 5);
        // Earlier toasts are cleared so the invalid_file check below sees only this import.
        ShadowToast.reset();
        openBackups();
        pickFile(plain.toByteArray());
        waitFor(() -> ShadowToast.showedToast(app.getString(R.string.invalid_file)));
        // The refused file changes nothing: the marker keeps 5 and the settings file is still
        // there.
        assertEquals(5, app.getSettings().getInt(900, 0));
        assertTrue(new File(ModuleSettings.PREFS_PATH).exists());
    }

    @Test
    public void backDuringABackupOnlyAbortsTheWait() {
        openBackups();
        List<Runnable> held = new ArrayList<>();
        // Queuing async tasks in held instead of running them keeps the backup task pending while
        // back is pressed.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        shadowOf(app).clearBroadcastIntents();
        click(app.getString(R.string.add_backup));
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.action_abort)));
        // Running the held tasks later still writes the backup, but shows no restore toast and
        // sends no reload, and the backup screen stays on top, so back only ended the wait.
        held.forEach(Runnable::run);
        ShadowLooper.idleMainLooper();
        assertEquals(1, backupDir().list().length);
        assertFalse(ShadowToast.showedToast(app.getString(R.string.settings_restored)));
        assertFalse(hookToldToReload());
        assertTrue(top() instanceof BackupFragment);
    }

    @Test
    public void importFromTheFreeEditionStoresTheRepliedFiles() throws Exception {
        app.getSettings().putInt(app, 900, 11);
        // freeSettings holds the settings file as it was with marker 11; the marker is then set to
        // 12, so the import must bring 11 back.
        byte[] freeSettings = Files.readAllBytes(new File(ModuleSettings.PREFS_PATH).toPath());
        app.getSettings().putInt(app, 900, 12);
        PackageInfo free = new PackageInfo();
        free.packageName = Constants.FREE_PACKAGE_NAME;
        // Installs a package under the free edition's name so the import row can go ahead.
        shadowOf(app.getPackageManager()).installPackage(free);
        openBackups();
        shadowOf(app).clearBroadcastIntents();
        click(app.getString(R.string.import_from_free_version));
        // Idling a second lets the confirmation dialog appear before its positive button is
        // clicked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The free edition is asked for its files through an activity start with
        // ConfigSync.IMPORT_ACTION aimed at ActivityPerformAction.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ConfigSync.IMPORT_ACTION, open.getAction());
        assertEquals(ActivityPerformAction.class.getName(), open.getComponent().getClassName());

        // Back stops the wait, without a restore.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertFalse(ShadowToast.showedToast(app.getString(R.string.settings_restored)));
        assertFalse(hookToldToReload());

        // The free edition's replies still arrive: each file is stored, a name outside the data
        // folder is not, and the empty reply ends the import.
        app.sendBroadcast(new Intent(ConfigSync.IMPORT_REPLY_ACTION).putExtra("name", "prefs/settings").putExtra("buffer", freeSettings));
        app.sendBroadcast(new Intent(ConfigSync.IMPORT_REPLY_ACTION).putExtra("name", "../evil").putExtra("buffer", new byte[1]));
        ShadowLooper.idleMainLooper();
        // A name that climbs out of the data folder with .. must not be written.
        assertFalse(new File(Constants.DATA_DIR, "../evil").exists());
        // A reply with no name or buffer ends the import, which then restores the stored files and
        // tells the hook to reload.
        app.sendBroadcast(new Intent(ConfigSync.IMPORT_REPLY_ACTION));
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.settings_restored)));
        assertEquals(11, app.getSettings().getInt(900, 0));
        assertTrue(hookToldToReload());
    }

    @Test
    public void helpRowsOpenTheirLinksAndTheTourShowsTheOverlay() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(app.getString(R.string.help_and_support));
        assertTrue(top() instanceof HelpFragment);
        // Each pair holds a help row's label and the address that row must open in an ACTION_VIEW
        // intent.
        String[][] links = { { app.getString(R.string.visit_xda_thread), "https://forum.example/thread/" },
                { app.getString(R.string.tutorial_online), "https://tutorial.example/main" },
                { app.getString(R.string.add_translation_or_fix), "https://translations.example/" } };
        for (String[] link : links) {
            click(link[0]);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(link[1], intent.getDataString());
        }

        click(app.getString(R.string.help_how_to_set));
        // The tour returns to the main screen and adds its overlay as the newest window.
        assertTrue(top() instanceof MainActivity.MainScreen);
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        View overlay = windows.getViews().get(windows.getViews().size() - 1);
        assertNotNull(findText(overlay, app.getString(R.string.help_item_0)));
        // Idling a second lets delayed steps run; clicking continue should then move the overlay
        // to the next help item.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        findText(overlay, app.getString(R.string.click_to_continue)).performClick();
        assertNotNull(findText(overlay, app.getString(R.string.help_item_1)));
    }

    private void openBackups() {
        // Every call builds a new MainActivity, so the screen always starts from the main list.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(app.getString(R.string.backups));
        assertTrue(top() instanceof BackupFragment);
    }

    private String openBackupsAndBackUp() {
        openBackups();
        click(app.getString(R.string.add_backup));
        // The backup runs in a background task, so the test waits until its file appears; the name
        // is the file name without .bak.
        waitFor(() -> backupDir().list().length == 1);
        String name = backupDir().list()[0].replace(".bak", "");
        waitFor(() -> findText(top().getView(), name) != null); // the list refreshes after the task ends
        return name;
    }

    private void pickFile(byte[] bytes) {
        click(app.getString(R.string.open_from));
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // The byte count in the Uri gives imports of different sizes different Uris.
        Uri uri = Uri.parse("content://picker/" + bytes.length + ".bak");
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        // Answering the GET_CONTENT request with the Uri makes the screen read the registered
        // bytes.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private Fragment top() {
        // The fragment in the main container, found through the container id from AppStartTest.
        return activity.getFragmentManager().findFragmentById(topContainer(activity));
    }

    private void click(String text) {
        // Idling up to a second lets delayed posts run before the text is looked up. The row
        // holding the text is then clicked, and the looper is idled again so the click's work
        // runs.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        row(findText(top().getView(), text)).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void choose(int item) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Clicks the given item in the newest dialog, after the same second of idling as click.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    private static File backupDir() {
        // The folder inside the external folder from setUp where backups are written as .bak
        // files.
        return new File("target/external/XEdgePro");
    }

    private boolean hookToldToReload() {
        for (Action action : sentActions(app))
            if (action instanceof Action.InternalCommandAction && ((Action.InternalCommandAction) action).code == 25) return true;
        return false;
    }

    private static void waitFor(BooleanSupplier done) {
        // Polls up to 300 times, 10 ms apart, for about 3 seconds, idling the main looper between
        // polls; the final assert turns a timeout into a failure.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }
}
