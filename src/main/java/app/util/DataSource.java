/*
 * Reads whole byte contents through an abstract DataSource whose instances come from a replaceable
 * static factory. fromPath asks the current factory, which by default wraps a plain File. loadList
 * and loadDrawable build on fromPath, turning the bytes into touch event records or an image, and
 * treat a null read as failure.
 */
package app.util;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import editor.decor.TouchEventData;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class DataSource {
    /**
     * Android assigns app uids from 10000 upward, so a lower uid means the process runs under a
     * system uid.
     */
    public static final boolean isSystemUid = android.os.Process.myUid() < 10000;

    public static class FileDataSource extends DataSource {

        public FileDataSource(File file) {
            this.file = file;
        }

        public FileDataSource(String path) {
            this.file = new File(path);
        }

        @Override
        public byte[] readBytes() {
            // file.length() is 0 for a missing file, so missing and empty files both return
            // EMPTY_BYTES, while null means a read error.
            int size = (int) file.length();
            if (size == 0)
                return EMPTY_BYTES;

            byte[] bytes = new byte[size];
            try {
                try (FileInputStream stream = new FileInputStream(file)) {
                    int res = stream.read(bytes, 0, size);
                    if (res != size)
                        Logger.error(new IOException("Error read: " + file.getPath()));
                }

            } catch (Throwable e) {
                Logger.warn(e.toString());
                // Any exception while opening or reading the file is logged as a warning and
                // reported as null.
                return null;
            }
            return bytes;
        }

        @Override
        public long lastModified() {
            return file.lastModified();
        }

        @Override
        public boolean exists() {
            return file.exists();
        }

        private final File file;
    }

    public static class DataSourceFactory {
        public DataSource create(String path) {
            return new FileDataSource(path);
        }
    }

    public static List<TouchEventData> loadList(String filePath) {
        byte[] bytes = fromPath(filePath).readBytes();
        if (bytes == null)
            return null;

        List<TouchEventData> list = new ArrayList<>();
        // The whole file goes into one DataBuffer. The loop adds a TouchEventData built from the
        // store, then stops as soon as store.next() returns false.
        DataBuffer store = new DataBuffer();
        store.write(bytes);
        TouchEventData data = new TouchEventData(store);
        for (;;) {
            list.add(data);
            if (!store.next())
                break;
            data = new TouchEventData(store);
        }
        store.discard();
        // A file holding a single record yields an empty list, e.g. one record gives size 0 while
        // three records give size 3.
        if (list.size() == 1)
            list.clear();
        return list;
    }

    public static Drawable loadDrawable(String filePath) {
        byte[] bytes = fromPath(filePath).readBytes();
        if (bytes == null)
            return null;

        // Returns null when the bytes do not decode as an image; filePath serves only as the
        // drawable's source name.
        return BitmapDrawable.createFromStream(new ByteArrayInputStream(bytes), filePath);
    }

    public abstract byte[] readBytes();
    public abstract long lastModified();
    public abstract boolean exists();

    public static DataSource fromPath(String path) {
        return factory.create(path);
    }

    public static DataSourceFactory getFactory() {
        return factory;
    }

    public static void setFactory(DataSourceFactory newFactory) {
        // Passing null restores the default file-based factory, so fromPath always has a factory
        // to call.
        factory = newFactory == null ? new DataSourceFactory() : newFactory;
    }

    private static DataSourceFactory factory = new DataSourceFactory();

    public static final byte[] EMPTY_BYTES = new byte[0];
}
