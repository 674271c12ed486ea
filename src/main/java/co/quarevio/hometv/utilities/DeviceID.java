/*
 * Reads a device identifier from the secure system settings.
 */
package co.quarevio.hometv.utilities;

import android.content.Context;
import android.provider.Settings;

public final class DeviceID {

    /**
     * The device's ANDROID_ID.
     */
    public static String getID(Context context) {
        // Each call queries the settings again; nothing is cached here.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
