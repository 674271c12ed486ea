/*
 * Stores a category filter's on/off state in the app storage as a long, under a key built from its
 * id, so every Filter with the same id shares one state. isActiveInt tells a never-saved filter
 * (-1) from an inactive (0) or an active (1) one.
 */
package co.quarevio.hometv.epg;

import co.quarevio.hometv.application.App;

/**
 * A category the EPG can be filtered by. Its on/off state is kept in the app storage, so it
 * survives a restart.
 */
public class Filter {

    public static final int STATE_NOT_SAVED = -1;
    private static final int STATE_INACTIVE = 0;
    private static final int STATE_ACTIVE = 1;

    private int id;
    private String name;
    private String iconUrl;

    public Filter(int id, String name, String iconUrl) {
        this.id = id;
        this.name = name;
        this.iconUrl = iconUrl;
    }

    private String storageKey() {
        // For id 7 the key is "filter-state-7".
        return "filter-state-" + id;
    }

    public int isActiveInt() {
        return (int) App.getStorage().readLong(storageKey(), STATE_NOT_SAVED);
    }

    public boolean isActive() {
        // A filter that was never saved counts as inactive.
        return isActiveInt() == STATE_ACTIVE;
    }

    public void setActive() {
        App.getStorage().storeLong(storageKey(), STATE_ACTIVE);
    }

    public void setInactive() {
        App.getStorage().storeLong(storageKey(), STATE_INACTIVE);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFullIconURL() {
        return iconUrl;
    }
}
