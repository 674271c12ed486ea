package co.quarevio.hometv.utilities;

/**
 * A holder that several owners share, so a value set by one is seen by the others.
 */
public class Value<T> {

    private T mValue;

    public void set(T value) {
        mValue = value;
    }

    public T get() {
        return mValue;
    }

    public boolean isNull() {
        return mValue == null;
    }
}
