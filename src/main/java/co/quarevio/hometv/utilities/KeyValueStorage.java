/*
 * Wraps one SharedPreferences so callers read and write typed values by key, each read falling
 * back to the caller's default when the key is absent. Each write applies its own editor, so the
 * new value is readable at once while the disk write runs in the background.
 */
package co.quarevio.hometv.utilities;

import android.content.SharedPreferences;

/**
 * Typed values kept in SharedPreferences. Storing a null string removes the key, so a later read
 * gives the caller's default.
 */
public class KeyValueStorage {

    private final SharedPreferences mPreferences;

    public KeyValueStorage(SharedPreferences preferences) {
        mPreferences = preferences;
    }

    public String readString(String key, String defaultValue) {
        return mPreferences.getString(key, defaultValue);
    }

    public void storeString(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }

    public boolean readBoolean(String key, boolean defaultValue) {
        return mPreferences.getBoolean(key, defaultValue);
    }

    public void storeBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Throws ClassCastException if the key holds a value of another type, as the other reads do
     * too.
     */
    public long readLong(String key, long defaultValue) {
        return mPreferences.getLong(key, defaultValue);
    }

    public void storeLong(String key, long value) {
        mPreferences.edit().putLong(key, value).apply();
    }

    public int readInteger(String key, int defaultValue) {
        return mPreferences.getInt(key, defaultValue);
    }

    /**
     * Afterwards every read of this key returns the caller's default.
     */
    public void remove(String key) {
        mPreferences.edit().remove(key).apply();
    }
}
