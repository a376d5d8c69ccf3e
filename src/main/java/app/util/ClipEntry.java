package app.util;

/**
 * A mutable int cell kept in a map under a name: a variable's value, a reference count or a colour.
 */
public class ClipEntry {
    public int value;

    public ClipEntry(int value) {
        this.value = value;
    }
}
