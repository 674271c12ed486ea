package co.quarevio.hometv.activity;

import co.quarevio.hometv.widget.base.ExpandableFrame;

/**
 * Keeps at most one of its frames open: a frame that expands shrinks the one open before it. The
 * observer hears when the fixed frame opens and closes.
 */
public class FrameManager implements ExpandableFrame.ExpansionListener {

	public interface Observer {
		public void onFixedFrameOpen(ExpandableFrame frame);

		public void onFixedFrameClosed(ExpandableFrame frame);
	}

	private final ExpandableFrame mFixedFrame;
	private ExpandableFrame mOpenFrame;
	private Observer mObserver;

	private FrameManager(ExpandableFrame fixedFrame) {
		mFixedFrame = fixedFrame;
	}

	public static FrameManager withFixed(ExpandableFrame fixedFrame) {
		return new FrameManager(fixedFrame);
	}

	public void setObserver(Observer observer) {
		mObserver = observer;
	}

	/**
	 * Returns true when the fixed frame was open and is now shrunk.
	 */
	public boolean shrinkFixedFrame() {
		boolean shrunk = mFixedFrame.isExpanded();
		mFixedFrame.shrink();
		return shrunk;
	}

	public void toggleFrame(ExpandableFrame frame) {
		frame.toggle();
	}

	@Override
	public void onExpanded(ExpandableFrame frame) {
		if (mOpenFrame != null && mOpenFrame != frame) {
			mOpenFrame.shrink();
		}
		mOpenFrame = frame;
		if (frame == mFixedFrame && mObserver != null) {
			mObserver.onFixedFrameOpen(frame);
		}
	}

	@Override
	public void onShrunk(ExpandableFrame frame) {
		if (mOpenFrame == frame) {
			mOpenFrame = null;
		}
		if (frame == mFixedFrame && mObserver != null) {
			mObserver.onFixedFrameClosed(frame);
		}
	}
}
