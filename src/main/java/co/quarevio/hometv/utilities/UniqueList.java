package co.quarevio.hometv.utilities;

import java.util.ArrayList;

/**
 * A list that keeps each element once.
 */
public class UniqueList<T> extends ArrayList<T> {

    /**
     * Returns false, and leaves the list as it is, when an equal element is already there.
     */
    @Override
    public boolean add(T element) {
        return !contains(element) && super.add(element);
    }
}
