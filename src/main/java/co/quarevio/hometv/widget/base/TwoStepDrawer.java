/*
 * Runs a Drawer and a Shelf as a two-step panel: opening goes drawer first and then shelf, and
 * closing goes shelf first and then drawer. The constructor registers this object as a listener on
 * both, so each step starts from the completion callback of the previous one. Requests made while
 * the drawer is still animating are stored in flags and replayed from onOpened or onClosed. Each
 * completed step is also reported to an optional StateListener.
 */
package co.quarevio.hometv.widget.base;

import android.view.View;

import co.quarevio.hometv.activity.MainActivity;
import co.quarevio.hometv.application.App;

/**
 * Coordinates a Drawer and a Shelf so that they open and close one after the other.
 */
public class TwoStepDrawer extends Drawer.StateListener implements Shelf.OnShelfOpenListener, Shelf.OnShelfCloseListener {

    private StateListener mListener;
    private Shelf mShelf;
    private Drawer mDrawer;
    /**
     * Set when a close is asked for while the drawer is OPENING; onOpened consumes it and closes
     * the drawer instead of continuing.
     */
    private boolean drawerCloseRequested = false;
    /**
     * Set when an open is asked for while the drawer is CLOSING; onClosed consumes it and reopens
     * the drawer.
     */
    private boolean drawerOpenRequested = false;
    /**
     * Set by openAll so the shelf opens once the drawer reports onOpened; cleared only in that
     * callback.
     */
    private boolean chained = false;

    TwoStepDrawer(Drawer drawer, Shelf shelf) {
        mShelf = shelf;
        mDrawer = drawer;
        mShelf.setOnDrawerOpenListener(this);
        mShelf.setOnDrawerCloseListener(this);
        mDrawer.addStateListener(this);
    }

    /**
     * Apart from the listener setters, the other methods use mShelf or mDrawer without a null
     * check, so none of them may run after this call.
     */
    public void clearData() {
        this.mListener = null;
        this.mDrawer = null;
        this.mShelf = null;
    }

    /**
     * Hides the Shelf.
     */
    public void hide() {
        mShelf.setVisibility(View.GONE);
    }

    /**
     * Shows the Shelf.
     */
    public void show() {
        mShelf.setVisibility(View.VISIBLE);
    }

    public void setStateListener(StateListener listener) {
        this.mListener = listener;
    }

    public void removeStateListener() {
        mListener = null;
    }

    /**
     * Create an instance of TwoStepDrawer that contains both Drawer and Shelf drawing member.
     * @param shelfHandle The Follow drawer.
     * @param shelf The Follow shelf.
     */
    public static TwoStepDrawer generateFrom(Drawer shelfHandle, Shelf shelf) {
        return new TwoStepDrawer(shelfHandle, shelf);
    }

    /**
     * Check if the Shelf is closed.
     * @return True if not open and not moving.
     */
    private boolean isShelfClosed() {
        // A shelf that is still animating counts as not closed, so it blocks openDrawer and
        // openShelf and is animated closed by closeShelf.
        return !mShelf.isOpened() && (!mShelf.isMoving());
    }

    public void closeAll() {
        // The drawer closes later, from onShelfClosed, or at once through closeDrawer when the
        // shelf is already closed.
        closeShelf();
    }

    /**
     * opens the drawer and the shelf sequentially.
     */
    public void openAll() {
        chained = true;
        // If the shelf is not closed, openDrawer does nothing but chained stays set, so the shelf
        // follows the next time the drawer finishes opening.
        openDrawer();
    }

    private void closeDrawer() {
        // OPEN closes at once, OPENING is deferred to onOpened, and CLOSED or CLOSING needs no
        // action.
        switch (mDrawer.getState()) {
            case OPEN:
                mDrawer.close();
                break;
            case OPENING:
                drawerCloseRequested = true;
                break;
            default:
                /* ignore */
                break;
        }
    }

    private void closeShelf() {
        if (!isShelfClosed()) {
            mShelf.animateClose();
        } else {
            closeDrawer();
        }
    }

    public void openDrawer() {
        if (isShelfClosed()) {
            switch (mDrawer.getState()) {
                case CLOSED:
                    mDrawer.open();
                    break;
                case CLOSING:
                    drawerOpenRequested = true;
                    break;
                default:
                    /* ignore */
                    break;
            }
        }
    }

    public void openShelf() {
        // The shelf opens only over a fully OPEN drawer and only while unlocked; onOpened unlocks
        // it, and onClosed and onShelfClosed lock it.
        if (isShelfClosed() && !mShelf.isLocked() && mDrawer.getState() == Drawer.State.OPEN) {
            mShelf.animateOpen();
        }
    }

    @Override
    public void onOpen(Drawer drawer) {
        super.onOpen(drawer);
    }

    @Override
    public void onOpened(Drawer drawer) {
        super.onOpened(drawer);
        if (mListener != null) {
            mListener.onDrawerOpened();
        }
        // The shelf is unlocked before openShelf runs below, because openShelf refuses a locked
        // shelf.
        mShelf.unlock();
        // A pending close wins over the chain; chained then stays set, so the shelf follows on a
        // later open.
        if (drawerCloseRequested) {
            mDrawer.close();
            drawerCloseRequested = false;
        } else if (chained) {
            chained = false;
            openShelf();
        }
    }

    @Override
    public void onClose(Drawer drawer) {
        super.onClose(drawer);
    }

    @Override
    public void onClosed(Drawer drawer) {
        super.onClosed(drawer);
        // The shelf is locked and closed without animation so it cannot stay open or be opened
        // over a closed drawer.
        mShelf.lock();
        mShelf.close();
        if (mListener != null) {
            mListener.onDrawerClosed();
            mListener.onClosed();
        }
        if (drawerOpenRequested) {
            mDrawer.open();
            drawerOpenRequested = false;
        }
    }

    @Override
    public void onShelfClosed(Shelf shelf) {
        // Second step of closeAll: the shelf is locked, and then the drawer closes.
        mShelf.lock();
        if (mListener != null) {
            mListener.onShelfClosed();
        }
        closeDrawer();
    }

    @Override
    public void onShelfOpened(Shelf shelf) {
        if (mListener != null) {
            mListener.onShelfOpened();
            mListener.onOpened();
        }
        mDrawer.open();
        ((MainActivity)App.getCurrentActivity()).fillCredits();
    }

    /**
     * Listener for the TwoStepDrawer, it reports all the actions on the Shelf and Drawer members. 
     */
    public interface StateListener {
        void onClosed();

        void onOpened();

        void onShelfOpened();

        void onShelfClosed();

        void onDrawerOpened();

        void onDrawerClosed();
    }

}
