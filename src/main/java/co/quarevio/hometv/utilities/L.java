package co.quarevio.hometv.utilities;

import android.util.Log;

/**
 * Short debug logging under one tag.
 */
public final class L {

    private static final String TAG = "HomeTV";

    public static void d(String message) {
        Log.d(TAG, message);
    }
}
