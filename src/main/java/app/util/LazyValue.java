package app.util;

/**
 * A value made by create() on the first get() and shared afterwards.
 */
public abstract class LazyValue<T> {
    private T value;
    private boolean created = false;

    protected abstract T create();

    public synchronized T get() {
        if (!created) {
            value = create();
            created = true;
        }
        return value;
    }

    /** Drops the value, so the next get() makes a new one. */
    public synchronized void reset() {
        value = null;
        created = false;
    }
}
