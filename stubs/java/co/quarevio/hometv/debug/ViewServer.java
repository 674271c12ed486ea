package co.quarevio.hometv.debug;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the hierarchy-viewer debug server. Its only callers sit behind a flag that is
 * always off, so it does nothing.
 */
public class ViewServer {

    private static final ViewServer sInstance = new ViewServer();

    public static ViewServer get(Context context) {
        return sInstance;
    }

    public void addWindow(Activity activity) {
    }

    public void setFocusedWindow(Activity activity) {
    }
}
