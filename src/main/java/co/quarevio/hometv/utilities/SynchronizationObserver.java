/*
 * Receives a Synchronizer's callback once its expected notifications have all arrived.
 */
package co.quarevio.hometv.utilities;

public interface SynchronizationObserver {

    void onSynced(Synchronizer origin);
}
