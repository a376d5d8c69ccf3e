package app.util;

import app.core.Action;

import java.nio.charset.StandardCharsets;

/**
 * Growable byte buffer of text fields, one field a line: an int in decimal, a string with '\',
 * newline and RECORD escaped ("\\", "\n", "\e"), null as "\0". A record ends with a line holding
 * RECORD alone, so a file of writeLine calls is a plain text file of one line each. Reads at the
 * end of a record or of the data return 0, "" or null and stay there, so a truncated file loads
 * what it can.
 */
public class DataBuffer implements ParcelStream {
    private static final byte RECORD = 0x1e;
    private static final byte NEWLINE = '\n';

    private byte[] buffer;
    private int position;
    private int limit;

    public DataBuffer() {
    }

    /**
     * Loads bytes for reading from the start. null reads as empty.
     */
    public void write(byte[] data) {
        buffer = data;
        position = 0;
        limit = data == null ? 0 : data.length;
    }

    /**
     * Skips what is left of the current record. False when no record follows.
     */
    public boolean next() {
        while (position < limit) {
            boolean end = buffer[position] == RECORD;
            skipLine();
            if (end)
                return position < limit;
        }
        return false;
    }

    public DataBuffer beginWrite() {
        buffer = new byte[4096];
        position = 0;
        limit = 0;
        return this;
    }

    public void endEntry() {
        put(new byte[] {RECORD});
    }

    /**
     * Ends the write. In memory the written bytes are then read from the start; FileStore writes
     * them to its file instead.
     */
    public void commit() {
        limit = position;
        position = 0;
    }

    public void discard() {
        clear();
    }

    /**
     * null at the end of the data (or of a record).
     */
    public String readLine() {
        return readNullableString();
    }

    public DataBuffer writeLine(String line) {
        return writeString(line);
    }

    @Override
    public int readInt() {
        String field = readField();
        if (field == null)
            return 0;
        try {
            return Integer.parseInt(field);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public String readString() {
        String field = readField();
        return field == null ? "" : decode(field);
    }

    @Override
    public String readNullableString() {
        String field = readField();
        return field == null ? null : decode(field);
    }

    @Override
    public DataBuffer writeInt(int value) {
        return put(Integer.toString(value).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public DataBuffer writeString(String value) {
        return put(encode(value).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public DataBuffer writeNullableString(String value) {
        return writeString(value);
    }

    @Override
    public DataBuffer writeAction(Action action) {
        (action == null ? Action.getDefaultAction() : action).writeFields(this);
        return this;
    }

    protected void clear() {
        buffer = null;
        position = 0;
        limit = 0;
    }

    protected byte[] getBuffer() {
        return buffer;
    }

    protected int getPosition() {
        return position;
    }

    protected void setPosition(int position) {
        this.position = position;
    }

    /**
     * Called when a write needs more room than is left. Returns the buffer to go on with, with
     * room for need bytes at the position: here a larger copy.
     */
    protected byte[] readBuffer(int need) {
        byte[] grown = new byte[Math.max(4096, (position + need) * 2)];
        if (buffer != null)
            System.arraycopy(buffer, 0, grown, 0, position);
        return grown;
    }

    private DataBuffer put(byte[] field) {
        int need = field.length + 1;
        if (buffer == null || position + need > buffer.length)
            buffer = readBuffer(need);
        System.arraycopy(field, 0, buffer, position, field.length);
        position += field.length;
        buffer[position++] = NEWLINE;
        return this;
    }

    /**
     * The next field's text, or null at the end of the data or of a record (left unread).
     */
    private String readField() {
        if (position >= limit || buffer[position] == RECORD)
            return null;
        int start = position;
        skipLine();
        int end = position > start && buffer[position - 1] == NEWLINE ? position - 1 : position;
        return new String(buffer, start, end - start, StandardCharsets.UTF_8);
    }

    private void skipLine() {
        while (position < limit && buffer[position++] != NEWLINE) {
        }
    }

    private static String encode(String value) {
        if (value == null)
            return "\\0";
        StringBuilder out = new StringBuilder(value.length() + 8);
        for (int i = 0; i < value.length(); ++i) {
            char c = value.charAt(i);
            if (c == '\\')
                out.append("\\\\");
            else if (c == '\n')
                out.append("\\n");
            else if (c == RECORD)
                out.append("\\e");
            else
                out.append(c);
        }
        return out.toString();
    }

    private static String decode(String field) {
        if (field.equals("\\0"))
            return null;
        if (field.indexOf('\\') < 0)
            return field;
        StringBuilder out = new StringBuilder(field.length());
        for (int i = 0; i < field.length(); ++i) {
            char c = field.charAt(i);
            if (c == '\\' && i + 1 < field.length()) {
                char e = field.charAt(++i);
                out.append(e == 'n' ? '\n' : e == 'e' ? (char) RECORD : e);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
