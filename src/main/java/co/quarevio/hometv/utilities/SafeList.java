package co.quarevio.hometv.utilities;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Filled by the EPG collectors on their own threads while the screens iterate it and the cleaner
 * removes from it, so every change copies the backing array and iterators never fail.
 */
public class SafeList<T> extends CopyOnWriteArrayList<T> {

    /**
     * Null for an index outside the list, also when another thread shrinks it meanwhile.
     */
    public T safeGet(int index) {
        try {
            return get(index);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }
}
