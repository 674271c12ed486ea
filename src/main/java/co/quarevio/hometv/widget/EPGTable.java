package co.quarevio.hometv.widget;

import android.content.Context;
import android.util.AttributeSet;

import org.lucasr.twowayview.TwoWayView;

/**
 * Table of channel columns. It knows the column whose details are open and the programme row
 * selected in it.
 */
public class EPGTable extends TwoWayView {

	private ChannelColumn mFocusedChannel;
	private ProgrammeRow mSelectedProgramme;

	public EPGTable(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChannelColumn getFocusedChannel() {
		return mFocusedChannel;
	}

	public void setFocusedChannel(ChannelColumn channel) {
		mFocusedChannel = channel;
	}

	/**
	 * The row selected before, if another, is deselected.
	 */
	public void setSelectedProgramme(ProgrammeRow programme) {
		if (mSelectedProgramme != null && mSelectedProgramme != programme) {
			mSelectedProgramme.select(false, true);
		}
		mSelectedProgramme = programme;
	}

	/**
	 * Moves the columns by offset pixels: a negative offset moves them left.
	 */
	public void performScroll(int offset) {
		scrollBy(-offset);
	}
}
