package co.quarevio.hometv.activity;

import co.quarevio.hometv.widget.base.Drawer;

/**
 * Toggles the menu drawer; another open drawer is closed first and the menu opens once it has
 * closed.
 */
public class MenuDrawerListener extends Drawer.StateListener {

	private final DrawerManager mManager;
	private final Drawer mMenuDrawer;
	private boolean mOpenRequested = false;

	public MenuDrawerListener(final DrawerManager manager, final Drawer menuDrawer) {
		mManager = manager;
		mMenuDrawer = menuDrawer;
	}

	public void postToggle() {
		final Drawer active = mManager.getActiveDrawer();
		if (active == null) {
			mMenuDrawer.open();
		} else if (active == mMenuDrawer) {
			mMenuDrawer.close();
		} else {
			mOpenRequested = true;
			mManager.closeActiveDrawer();
		}
	}

	@Override
	public void onClosed(final Drawer d) {
		if (mOpenRequested && d != mMenuDrawer) {
			mOpenRequested = false;
			mMenuDrawer.open();
		}
	}
}
