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
}
