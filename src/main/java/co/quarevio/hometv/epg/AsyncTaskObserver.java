package co.quarevio.hometv.epg;

/**
 * Follows an AsyncTask on the main thread; override only what is needed.
 */
public abstract class AsyncTaskObserver {

    public void onPreExecute() {
    }

    /**
     * @param value progress in percent
     */
    public void onProgressUpdate(float value) {
    }

    public void onPostExecute() {
    }
}
