package app.util;

import app.core.Action;

import java.nio.charset.StandardCharsets;

/**
 * The text form behind Action.serialize / parse: each field is a token followed by a space, an
 * int in decimal, a string with '\' doubled and null as "\0". writeString leaves spaces as they
 * are, so a string with spaces reads back as one token per part: ShortcutWithArgsAction writes the
 * space count first for that, and the older types Uri-encode their labels. writeNullableString,
 * used for free text, also escapes spaces ("\s"), so such text reads back whole.
 */
public class ParcelBuffer implements ParcelStream {
    private final StringBuilder out = new StringBuilder();
    private String data = "";
    private int position;

    public ParcelBuffer() {
    }

    public ParcelBuffer beginWrite() {
        out.setLength(0);
        return this;
    }

    public byte[] toBytes() {
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    public void setData(byte[] bytes) {
        data = bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
        position = 0;
    }

    public void endRead() {
        data = "";
        position = 0;
    }

    @Override
    public int readInt() {
        String token = readToken();
        return token == null ? 0 : Integer.parseInt(token);
    }

    @Override
    public String readString() {
        String token = readToken();
        return token == null ? "" : decode(token);
    }

    @Override
    public String readNullableString() {
        String token = readToken();
        return token == null ? null : decode(token);
    }

    @Override
    public ParcelBuffer writeInt(int value) {
        out.append(value).append(' ');
        return this;
    }

    @Override
    public ParcelBuffer writeString(String value) {
        out.append(value == null ? "\\0" : value.replace("\\", "\\\\")).append(' ');
        return this;
    }

    @Override
    public ParcelBuffer writeNullableString(String value) {
        out.append(value == null ? "\\0" : value.replace("\\", "\\\\").replace(" ", "\\s")).append(' ');
        return this;
    }

    @Override
    public ParcelBuffer writeAction(Action action) {
        (action == null ? Action.getDefaultAction() : action).writeFields(this);
        return this;
    }

    /**
     * The text up to the next space, or null at the end of the data.
     */
    private String readToken() {
        if (position >= data.length())
            return null;
        int end = data.indexOf(' ', position);
        if (end < 0)
            end = data.length();
        String token = data.substring(position, end);
        position = end + 1;
        return token;
    }

    private static String decode(String token) {
        if (token.equals("\\0"))
            return null;
        if (token.indexOf('\\') < 0)
            return token;
        StringBuilder text = new StringBuilder(token.length());
        for (int i = 0; i < token.length(); ++i) {
            char c = token.charAt(i);
            if (c == '\\' && i + 1 < token.length()) {
                char e = token.charAt(++i);
                text.append(e == 's' ? ' ' : e);
            } else {
                text.append(c);
            }
        }
        return text.toString();
    }
}
