/*
 * Copies the app's stored data files out of process by broadcasting their bytes. importAll walks
 * SOURCE_PATHS and sends each file to LEGACY_PACKAGE with a path relative to BASE_PATH, ending
 * with an empty reply. readAll, run through readFilesInBackground, importOnce or importPath, sends
 * SYNC_PATHS files to the "android" package with absolute names and modification times. When start
 * is true, it brackets the files with marker broadcasts. Two static fields, cachedFiles and
 * importedOnce, carry state between calls, and importOnce and importPath act only when
 * hasPermission passes.
 */
package app.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import app.util.Constants;
import app.util.DataSource;
import app.util.Logger;
import app.util.ThreadUtil;

import com.landetro.xedgepro.ui.ActivityPerformAction;

import java.io.File;

public class ConfigSync implements Constants
{
    /**
     * Action of the activity that openImport starts.
     */
    public static final String IMPORT_ACTION = APP_PACKAGE + ".IMPORT";
    /**
     * Sent only to LEGACY_PACKAGE: one broadcast per file, then one with no extras.
     */
    public static final String IMPORT_REPLY_ACTION = LEGACY_PACKAGE + ".IMPORT_REPLY";

    /**
     * The legacy base path with the package name swapped. Its length is cut from each path in
     * broadcastFile so the names sent are relative.
     */
    public static final String BASE_PATH = LEGACY_BASE_PATH.replace(LEGACY_PACKAGE, APP_PACKAGE);
    public static final int BASE_PATH_LENGTH = BASE_PATH.length();

    public static final String READ_FILES_ACTION = SYSTEM_ACTION_PREFIX + ".READ_FILES";
    public static final String READ_FILES_REPLY_ACTION = SYSTEM_ACTION_PREFIX + ".READ_FILES_REPLY";

    /**
     * Roots walked by importAll; SYNC_PATHS is the subset that readAll sends.
     */
    public static final String[] SOURCE_PATHS = new String[] { DATA_DIR, PREFS_DIR, SHARED_PREFS_DIR, FILES_DIR, CACHE_DIR };

    private static final String[] SYNC_PATHS = new String[] { DATA_DIR, PREFS_DIR, SHARED_PREFS_DIR };
    /**
     * Matched as suffixes of a file's absolute path in sendPrefFile.
     */
    private static final String[] EXCLUDED_PATHS = new String[] { "prefs/collection", "prefs/tiles" };

    /**
     * Built on the first importAll call and reused afterwards, so FEATURE_ENABLED is consulted
     * only on that first call.
     */
    private static File[] cachedFiles = null;

    private static void broadcastFile(Context context, File file)
    {
        // Missing files, and files whose bytes come back null, send nothing.
        if (!file.exists()) { return; }

        DataSource.FileDataSource dataSource = new DataSource.FileDataSource(file);
        byte[] buffer = dataSource.readBytes();

        if (buffer == null) { return; }

        final Intent intent = new Intent(IMPORT_REPLY_ACTION);
        intent.setPackage(LEGACY_PACKAGE);
        // Drops BASE_PATH_LENGTH characters, so the file's path must start with BASE_PATH;
        // BASE_PATH followed by x is sent as x.
        intent.putExtra("name", file.getPath().substring(BASE_PATH_LENGTH));
        intent.putExtra("buffer", buffer);
        context.sendBroadcast(intent);
    }

    public static void importAll(Context context)
    {
        if (cachedFiles == null)
        {
            cachedFiles = new File[SOURCE_PATHS.length];

            if (FEATURE_ENABLED)
            {
                for (int i = 0; i < SOURCE_PATHS.length; ++i)
                {
                    // With FEATURE_ENABLED, the roots are moved from the legacy package to
                    // APP_PACKAGE; otherwise they are used as given.
                    cachedFiles[i] = new File(SOURCE_PATHS[i].replace(LEGACY_PACKAGE, APP_PACKAGE));
                }
            }
            else
            {
                for (int i = 0; i < SOURCE_PATHS.length; ++i)
                {
                    cachedFiles[i] = new File(SOURCE_PATHS[i]);
                }
            }
        }

        try
        {
            // The finally block sends the terminator even if reading a file throws.
            importFiles(context, cachedFiles);
        }
        finally
        {
            // a reply without extras marks the end of the import

            final Intent intent = new Intent(IMPORT_REPLY_ACTION);
            intent.setPackage(LEGACY_PACKAGE);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Depth-first walk. File.listFiles returns null for a non-directory or an I/O error, which the
     * null check absorbs.
     */
    private static void importFiles(Context context, File[] files)
    {
        if (files == null) { return; }

        for (File file : files)
        {
            if (file.exists())
            {
                if (file.isDirectory())
                {
                    importFiles(context, file.listFiles());
                }
                else
                {
                    broadcastFile(context, file);
                }
            }
        }
    }

    /**
     * Sends SYNC_PATHS files to the "android" package. With start true the sequence is a marker
     * with extra 1, the files, then extra 3. With start false it is the files, then extra 2.
     */
    private static void readAll(boolean start, Context context)
    {
        final Intent intent = new Intent(READ_FILES_REPLY_ACTION);
        intent.setPackage("android");

        if (start)
        {
            intent.putExtra("extra", 1);
            context.sendBroadcast(intent);
        }

        try
        {
            for (String pref : SYNC_PATHS)
            {
                readPath(context, pref);
            }
        }
        finally
        {
            // The same intent object serves both markers, so this overwrites "extra"; the closing
            // marker is sent even if a path throws.
            intent.putExtra("extra", start ? 3 : 2);
            context.sendBroadcast(intent);
        }
    }

    public static void openImport(Context context)
    {
        final Intent intent = new Intent(IMPORT_ACTION);
        // The platform requires NEW_TASK when an activity is started from a context that is not an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        // Names the activity class with the legacy package replaced, so it resolves inside
        // APP_PACKAGE.
        intent.setComponent(new ComponentName(APP_PACKAGE, ActivityPerformAction.class.getName().replace(LEGACY_PACKAGE, APP_PACKAGE)));
        context.startActivity(intent);
    }

    public static void readFilesInBackground(final Context context, final boolean start)
    {
        ThreadUtil.run(() -> readAll(start, context));
    }

    private static boolean importedOnce = false;

    public static void importOnce(final Context context)
    {
        try
        {
            if (!importedOnce && hasPermission(context))
            {
                // Set before the read starts, so a failed read is not retried by later calls.
                // While permission is missing the flag stays false, so a later call can still run.
                importedOnce = true;
                readFilesInBackground(context, false);
            }
        }
        catch (Throwable e)
        {
            Logger.error(e);
        }
    }

    private static void sendPrefFile(Context context, File file)
    {
        if ((file != null) && file.exists())
        {
            // The absolute path is both the subject of the exclusion test and the name sent,
            // unlike broadcastFile, which sends a relative name.
            String name = file.getAbsolutePath();

            for (String test : EXCLUDED_PATHS)
            {
                if (name.endsWith(test)) { return; }
            }

            DataSource.FileDataSource dataSource = new DataSource.FileDataSource(file);
            byte[] buffer = dataSource.readBytes();

            if (buffer == null) { return; }

            final Intent intent = new Intent(READ_FILES_REPLY_ACTION);
            intent.setPackage("android");
            intent.putExtra("name", name);
            intent.putExtra("buffer", buffer);
            // The file's modification time in milliseconds since the epoch, as File.lastModified
            // reports it.
            intent.putExtra("last_modified", file.lastModified());

            context.sendBroadcast(intent);
        }
    }

    private static void readPath(Context context, String path)
    {
        if (path != null)
        {
            File file = new File(path);
            // A directory is walked recursively. Anything else, including a missing path, goes to
            // sendPrefFile, which ignores files that do not exist.
            if (file.isDirectory()) { sendFiles(context, file.listFiles()); }
            else { sendPrefFile(context, file); }
        }
    }

    /**
     * Sends one file or tree without the start and end markers that readAll adds; errors are
     * logged, not thrown.
     */
    public static void importPath(Context context, String path)
    {
        try
        {
            if (hasPermission(context)) { readPath(context, path); }
        }
        catch(Throwable e)
        {
            Logger.error(e);
        }
    }

    private static void sendFiles(Context context, File[] files)
    {
        if (files == null) { return; }

        for (File file : files)
        {
            if (file.exists())
            {
                if (file.isDirectory()) { sendFiles(context, file.listFiles()); }
                else { sendPrefFile(context, file); }
            }
        }
    }

    public static boolean hasPermission(Context context)
    {
        // False for a null context; otherwise the result of module setting 8.
        return (context != null) && ModuleSettings.isEnabled(context, 8);
    }
}
