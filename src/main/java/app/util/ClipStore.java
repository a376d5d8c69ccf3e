package app.util;

import java.io.File;

/**
 * The clipboard history file: counts and clips, one field a line (FileStore's format). Made with
 * read true, it loads the file and isOpen tells whether it held anything.
 */
public class ClipStore extends FileStore {
    private final boolean open;

    public ClipStore(File file, boolean read) {
        this(file.getPath(), read);
    }

    public ClipStore(String path, boolean read) {
        super(path);
        open = read && readFile();
    }

    public boolean isOpen() {
        return open;
    }

    public int readCount() {
        return readInt();
    }

    public void close() {
        clear();
    }
}
