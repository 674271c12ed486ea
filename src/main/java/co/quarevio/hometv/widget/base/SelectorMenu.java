/*
 * Turns tagged views inside this container into a radio-style group of selectors. getSelectors
 * walks a view tree and registers by id each view tagged "button" or "button selected". Each
 * registered view gets an empty per-id listener list and a click handler. A click goes through
 * onSelected, which selects that view and clears the previous one, then runs the per-id listeners
 * and finally the single SelectionListener. Listener methods need the id to have been registered
 * already.
 */
package co.quarevio.hometv.widget.base;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectorMenu extends AbsSelectorMenu {
    private static final String TAG = "SelectorMenu";
    protected HashMap<Integer, View> mSelectors = new HashMap<>();
    protected HashMap<Integer, ArrayList<OnClickListener>> mOnClickListeners = new HashMap<>();
    protected View mSelected = null;
    protected SelectionListener mListener = null;

    public interface SelectionListener {
        public void onSelected(final View current);
    }

    public SelectorMenu(Context context) {
        super(context);
    }

    public SelectorMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectorMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Tags are compared with equals against strings, so a tag that is not a String never counts as
     * a button.
     */
    protected boolean isButton(final View v) {
        return v.getTag() != null &&
                (v.getTag().equals("button") || v.getTag().equals("button selected"));
    }

    protected boolean isSelected(final View v) {
        return v.getTag() != null && v.getTag().equals("button selected");
    }

    /**
     * A button is registered and not searched further. Any other ViewGroup has its children
     * searched recursively.
     */
    @Override
    protected void getSelectors(final View v) {
        if (isButton(v)) {
            final int id = v.getId();
            // An id is required because both maps are keyed by it. A duplicate id replaces the
            // earlier view and resets its listener list.
            if (View.NO_ID == id) {
                throw new RuntimeException("Selector must have id defined in xml!");
            }
            mSelectors.put(id, v);
            mOnClickListeners.put(id, new ArrayList<OnClickListener>());
            //Marked as selected. Can be only one.
            if (isSelected(v)) {
                // If several views are tagged selected, the last one found wins, since each select
                // clears the previous one.
                select(id);
            }
            v.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    onSelected(v, v.getId());
                }
            });

        } else if (v instanceof ViewGroup) {
            //Not a button: search the children.
            final ViewGroup current = (ViewGroup) v;
            final int len = current.getChildCount();
            for (int i = 0; i < len; ++i) {
                final View child = current.getChildAt(i);
                getSelectors(child);
            }
        }
    }

    /**
     * An unknown id returns false and leaves the current selection alone. Selecting the current
     * view again simply sets it selected once more.
     */
    protected boolean select(final int selectorId) {
        boolean result = false;

        if (mSelectors.get(selectorId) != null) {
            if (mSelected != null) {
                mSelected.setSelected(false);
            }
            mSelectors.get(selectorId).setSelected(true);
            mSelected = mSelectors.get(selectorId);
            Log.d(TAG, "Selected selector: id = " + selectorId + " [" + mSelectors.get(selectorId) + "]");
            result = true;
        }

        return result;
    }

    protected void onSelected(final View selector, final int id) {
        select(id);
        // The id always has a list here, because only views registered by getSelectors carry this
        // click handler.
        for (final OnClickListener listener : mOnClickListeners.get(id)) {
            listener.onClick(selector);
        }

        if (mListener != null) {
            mListener.onSelected(selector);
        }
    }

    public boolean performSelect(final View selector) {
        // A null selector counts as success and changes nothing.
        return selector == null ? true : select(selector.getId());
    }

    public boolean performSelect(final int selectorId) {
        return select(selectorId);
    }

    public void addOnSelectorClickListener(final int id, final OnClickListener listener) {
        // The id must be registered; for any other id the lookup yields null and this throws a
        // NullPointerException.
        mOnClickListeners.get(id).add(listener);
    }

    public void removeAllOnSelectorClickListeners(final int id) {
        mOnClickListeners.get(id).clear();
    }

    public void setSelectionListener(final SelectionListener listener) {
        mListener = listener;
    }
    /**
     * Clears the current listener whatever argument is passed.
     */
    public void removeSelectionListener(final SelectionListener listener){
        mListener = null;
    }

}
