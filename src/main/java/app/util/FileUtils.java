/*
 * File system helpers: copying and moving files or whole trees, recursive deletion, opening
 * directory permissions to all users, and reading a path's stat mode or owner uid. copy and
 * copyDirectory call each other to walk trees, and deleteRecursively and deleteAll do the same for
 * deletion. getMode and getUid use android.system.Os from API 21; below that they reach the
 * libcore equivalents by reflection and cache the handles in static fields that both methods
 * share.
 */
package app.util;

import android.os.Build;
import android.system.ErrnoException;
import android.system.Os;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FileUtils {
    public static void copy(File src, File dst) throws IOException {
        // A missing source is a silent no-op, not an error.
        if (!src.exists()) {
            return;
        } else if (src.isDirectory()) {
            copyDirectory(src, dst);
        } else {
            copyFile(src, dst);
        }
    }

    private static void copyFile(File fSrc, File fDst) throws IOException {
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(fSrc);
            // An existing destination file is truncated and overwritten.
            out = new FileOutputStream(fDst);
            copyStream(in, out);
        } finally {
            // Close errors are swallowed, so an exception thrown by the copy itself still
            // propagates.
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            } catch (IOException e) {
            }
        }
    }

    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        // Copies until read signals end of stream with -1; neither stream is closed here, so
        // callers own them.
        for (int read = in.read(buffer);  read > 0; read = in.read(buffer))
            out.write(buffer, 0, read);
    }

    private static void copyDirectory(File dirSource, File dirDest) throws IOException {
        // mkdir creates only one level, so the destination's parent must already exist; an
        // existing destination directory is merged into.
        if (!dirDest.exists() && !dirDest.mkdir()) {
            throw new IOException("Failed to make dir: " + dirDest.getPath());
        }

        // list() is null when the directory cannot be read, which leaves the destination empty
        // instead of failing.
        String[] children = dirSource.list();
        if (children != null) {
            String srcPath = dirSource.getPath();
            String dstPath = dirDest.getPath();
            for (String child : children) {
                // Each child goes through copy, so subdirectories recurse and entries that vanish
                // mid-copy are skipped.
                copy(new File(srcPath + "/" + child), new File(dstPath + "/" + child));
            }
        }
    }

    public static boolean deleteRecursively(File file) {
        // A path that is already gone counts as deleted.
        if (!file.exists())
            return true;
        // A non-empty directory cannot be deleted, so its contents go first; if any child fails,
        // deleting the directory itself is not attempted.
        if (file.isDirectory() && !deleteAll(file.listFiles()))
            return false;
        return file.delete();
    }

    public static boolean deleteAll(File[] files) {
        // listFiles returns null for an unreadable directory, and that counts as success here.
        if (files == null)
            return true;
        boolean ok = true;
        // Keeps going after a failure so as much as possible is removed, then reports false if any
        // entry failed.
        for (File f : files) {
            if (!deleteRecursively(f))
                ok = false;
        }
        return ok;
    }

    public static boolean deletePaths(String[] paths) {
        File[] files = new File[paths.length];
        for (int i = 0; i < paths.length; i++) {
            files[i] = new File(paths[i]);
        }
        return deleteAll(files);
    }

    public static boolean makeReadable(String path) {
        File file = new File(path);
        // Gives the path execute (search) permission for all users and its direct children read
        // permission for all; subdirectories are not descended into. A missing path returns true,
        // and the first failure returns false.
        if (file.exists()) {
            if (!file.setExecutable(true, false))
                return false;
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (!f.setReadable(true, false))
                        return false;
                }
            }
        }
        return true;
    }

    public static void move(File srcFile, File dstFile) throws IOException {
        boolean moved = false;
        try {
            // renameTo fails across file systems, so that case and any exception fall back to copy
            // followed by delete.
            moved = srcFile.renameTo(dstFile);
        } catch (Throwable e) {}
        if (!moved) {
            copy(srcFile, dstFile);
            deleteRecursively(srcFile);
        }
    }

    public static void movePath(String srcFilePath, String dstFilePath) throws IOException {
        move(new File(srcFilePath), new File(dstFilePath));
    }

    public static int getMode(String path)
            throws ErrnoException, ClassNotFoundException,
            IllegalAccessException, NoSuchFieldException,
            NoSuchMethodException, InvocationTargetException {
        // From API 21 the public Os.stat is used and nothing is cached.
        if (Build.VERSION.SDK_INT >= 21)
            return Os.stat(path).st_mode;

        // Handles are looked up once; osInstance and statMethod may already be set by getUid, so
        // each is checked on its own.
        if (stModeField == null) {
            if (osInstance == null) {
                Class<?> libcore = Class.forName("libcore.io.Libcore");
                Field os = libcore.getField("os");
                osInstance = os.get(null);
            }

            if (statMethod == null) {
                Class<?> osClass = Class.forName("libcore.io.Os");
                statMethod = osClass.getMethod("stat", String.class);
            }

            Class<?> structStat = Class.forName("libcore.io.StructStat");
            stModeField =  structStat.getField("st_mode");
        }
        // Errors from the stat call arrive wrapped in InvocationTargetException.
        Object structStat = statMethod.invoke(osInstance, path);
        return stModeField.getInt(structStat);
    }

    public static int getUid(String path)
            throws ErrnoException, ClassNotFoundException,
            IllegalAccessException, NoSuchFieldException,
            NoSuchMethodException, InvocationTargetException {
        if (Build.VERSION.SDK_INT >= 21)
            return Os.stat(path).st_uid;

        // Same lookup as getMode, except that this method caches the st_uid field.
        if (stUidField == null) {
            if (osInstance == null) {
                Class<?> libcore = Class.forName("libcore.io.Libcore");
                Field os = libcore.getField("os");
                osInstance = os.get(null);
            }

            if (statMethod == null) {
                Class<?> osClass = Class.forName("libcore.io.Os");
                statMethod = osClass.getMethod("stat", String.class);
            }

            Class<?> structStat = Class.forName("libcore.io.StructStat");
            stUidField =  structStat.getField("st_uid");
        }
        Object structStat = statMethod.invoke(osInstance, path);
        return stUidField.getInt(structStat);
    }

    /**
     * Lazily filled reflection handles, shared by getMode and getUid below API 21.
     */
    private static Object osInstance;
    private static Method statMethod;
    private static Field stModeField;
    private static Field stUidField;
}
