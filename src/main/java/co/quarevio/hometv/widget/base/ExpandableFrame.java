/*
 * Uses the frame's visibility as its expansion state: VISIBLE counts as expanded, and GONE or
 * INVISIBLE count as shrunk. expand and shrink act only when the state really differs, and they
 * tell the single listener after the change, so repeated calls never notify twice.
 */
package co.quarevio.hometv.widget.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Frame shown when expanded and gone when shrunk. The listener hears each change.
 */
public class ExpandableFrame extends FrameLayout {

    public interface ExpansionListener {
        public void onExpanded(ExpandableFrame frame);

        public void onShrunk(ExpandableFrame frame);
    }

    private ExpansionListener mListener;

    public ExpandableFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setExpansionListener(ExpansionListener listener) {
        mListener = listener;
    }

    public boolean isExpanded() {
        return getVisibility() == View.VISIBLE;
    }

    public void toggle() {
        if (isExpanded()) {
            shrink();
        } else {
            expand();
        }
    }

    public void expand() {
        if (!isExpanded()) {
            setVisibility(View.VISIBLE);
            if (mListener != null) {
                mListener.onExpanded(this);
            }
        }
    }

    public void shrink() {
        if (isExpanded()) {
            // Shrinking uses GONE, so the frame also gives up its space in the parent.
            setVisibility(View.GONE);
            if (mListener != null) {
                mListener.onShrunk(this);
            }
        }
    }
}
