package co.quarevio.hometv.activity;

import co.quarevio.hometv.widget.base.Drawer;

/**
 * Keeps the one drawer of a screen that is open.
 */
public interface DrawerManager {
	void setActiveDrawer(Drawer drawer);

	Drawer getActiveDrawer();

	void closeActiveDrawer();
}
