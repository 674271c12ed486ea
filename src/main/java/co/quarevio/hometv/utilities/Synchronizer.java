package co.quarevio.hometv.utilities;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Waits for a fixed number of notifySync calls, then calls every observer once, on the thread of
 * the last call. Further calls do nothing until recycle starts a new round.
 */
public class Synchronizer {

    private final int mCount;
    private int mNotified = 0;
    private final List<SynchronizationObserver> mObservers = new CopyOnWriteArrayList<SynchronizationObserver>();

    public Synchronizer(int count) {
        mCount = count;
    }

    public Synchronizer(int count, SynchronizationObserver observer) {
        this(count);
        addObserver(observer);
    }

    public void addObserver(SynchronizationObserver observer) {
        mObservers.add(observer);
    }

    public void removeAllObservers() {
        mObservers.clear();
    }

    public synchronized void recycle() {
        mNotified = 0;
    }

    public void notifySync() {
        synchronized (this) {
            if (++mNotified != mCount) {
                return;
            }
        }
        for (SynchronizationObserver observer : mObservers) {
            observer.onSynced(this);
        }
    }
}
