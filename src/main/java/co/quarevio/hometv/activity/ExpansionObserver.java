/*
 * Wraps an expansion listener so that a toggler's selection follows its frame. The toggler is
 * selected on expansion and cleared on shrink, before the wrapped listener hears the same event.
 */
package co.quarevio.hometv.activity;

import co.quarevio.hometv.widget.base.ExpandableFrame;
import co.quarevio.hometv.widget.base.Toggler;

/**
 * Keeps a toggler selected while its frame is expanded, then passes the change on.
 */
public class ExpansionObserver implements ExpandableFrame.ExpansionListener {

	private final Toggler mToggler;
	private final ExpandableFrame.ExpansionListener mListener;

	private ExpansionObserver(Toggler toggler, ExpandableFrame.ExpansionListener listener) {
		mToggler = toggler;
		mListener = listener;
	}

	public static ExpandableFrame.ExpansionListener wrap(Toggler toggler, ExpandableFrame.ExpansionListener listener) {
		return new ExpansionObserver(toggler, listener);
	}

	@Override
	public void onExpanded(ExpandableFrame frame) {
		// Selecting first means the wrapped listener already sees the toggler's new state.
		mToggler.setSelected(true);
		mListener.onExpanded(frame);
	}

	@Override
	public void onShrunk(ExpandableFrame frame) {
		mToggler.setSelected(false);
		mListener.onShrunk(frame);
	}
}
