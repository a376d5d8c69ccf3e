/*
 * DataBuffer backed by a file. Reading loads the whole file through DataSource into the buffer,
 * and readRecords visits it record by record. Writing fills the inherited buffer: each readBuffer
 * call flushes the buffered bytes to the file and resets the position, and commit flushes the
 * rest, clears the buffer and makes the file readable by all. A write starts with beginWrite or
 * beginWriteAppend, which decide whether the first flush truncates or appends.
 */
package app.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.Consumer;

public class FileStore extends DataBuffer {

    public FileStore(String filePath) {
        file = new File(filePath);
    }

    public boolean readFile() {
        byte[] content = DataSource.fromPath(file.getPath()).readBytes();
        super.write(content);
        // True only when the file had content; a missing, empty or unreadable file gives false.
        return content != null && content.length != 0;
    }

    /**
     * Reads the file and hands this store to reader once per record, then discards the data.
     * False when the file is missing or empty, in which case reader is not called.
     */
    public boolean readRecords(Consumer<FileStore> reader) {
        boolean found = readFile();
        if (found) {
            do {
                reader.accept(this);
            } while (next());
        }
        discard();
        return found;
    }

    @Override
    public FileStore beginWrite() {
        return beginWriteAppend(false);
    }

    public FileStore beginWriteAppend(boolean append) {
        // Appending happens only when the file already exists; otherwise the first flush creates
        // or truncates it.
        appendMode = file.exists() && append;
        super.beginWrite();
        return this;
    }

    public File getFile() {
        return file;
    }

    public long lastModified() {
        return file.lastModified();
    }

    protected void writeToFile(byte[] buffer, int count) {
        if (buffer == null)
            return;

        File dir = file.getParentFile();
        if (dir != null) {
            if (!dir.exists()) {
                // Only the immediate parent is created, and it is made searchable by every user;
                // if either step fails nothing is written.
                if (!dir.mkdir() || !dir.setExecutable(true, false)) {
                    Logger.warn("Failed to make world readable dir!");
                    return;
                }
            }
        }

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file, appendMode);
            out.write(buffer, 0, count);
            // After the first successful flush, later flushes in the same write must append, or
            // each would overwrite the previous chunk.
            appendMode = true;
        } catch (IOException e) {
            Logger.error(e);
            // A failed write drops the buffered data.
            clear();
        }
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                Logger.error(e);
            }
        }
    }

    @Override
    public void write(byte[] b) {
        throw new UnsupportedOperationException("Use beginRead() instead!");
    }

    @Override
    public void discard() {
        clear();
    }

    @Override
    public void commit() {
        writeToFile(getBuffer(), getPosition());
        clear();
        //noinspection ResultOfMethodCallIgnored
        file.setReadable(true, false);
        // Reset so the next write truncates unless beginWriteAppend asks otherwise.
        appendMode = false;
    }

    @Override
    protected byte[] readBuffer(int need) {
        byte[] buffer = getBuffer();
        writeToFile(buffer, getPosition());
        setPosition(0);
        // The same array is reused when need fits; otherwise a larger one is allocated in
        // 16384-byte steps, always above need, e.g. need 20000 gives ((20000 + 16384) / 16384) *
        // 16384 = 32768.
        if (need > buffer.length)
            return new byte[((need + 16384) / 16384) * 16384];
        return buffer;
    }

    protected final File file;
    private boolean appendMode = false;
}
