/*
 * Lists one channel's programmes as selectable rows, optionally hiding the ones that have already
 * started. The constructor and resetData count the items whose start (in seconds) is later than
 * now; getCount and getItem use that count to show either every item or only that future tail.
 * getItem also sets each item's isOld flag, which getView then passes to the row. The row also
 * gets the channel column, a lock or title, and a selection highlight for
 * StaticsHelper.activeProgramme.
 */
package co.quarevio.hometv.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.quarevio.hometv.R;
import co.quarevio.hometv.model.ProgrammeItem;
import co.quarevio.hometv.widget.ChannelColumn;
import co.quarevio.hometv.widget.ProgrammeList;
import co.quarevio.hometv.widget.ProgrammeRow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChannelAdapter extends ItemAdapter<ProgrammeItem> {

	protected List<ProgrammeItem> mProgrammes;
	private ChannelColumn mChannelColumn;

	private int futureCount = 0;
	private int totalCount = 0;
	private boolean showPrevious = false;

	@Override
	public int getCount() {
		return showPrevious ? totalCount : futureCount;
	}

	@Override
	public ProgrammeItem getItem(int position) {
		// The offset assumes items are ordered by start, so the not-yet-started ones form the
		// tail. Items before index totalCount-futureCount are flagged old on every lookup.
		// Without previous items, positions are offset past the already started programmes
		int index = showPrevious ? position : (totalCount+position)-futureCount;
		if(index<(totalCount-futureCount)){
			mProgrammes.get(index).isOld = true;

		} else {
			mProgrammes.get(index).isOld = false;
		}
		return mProgrammes.get(index);
	}

	public ChannelAdapter(Context context, List<ProgrammeItem> items, ChannelColumn channelColumn, boolean prev) {
		super(context, items);

		totalCount = items.size();
		futureCount = 0;
		showPrevious = prev;
		long millis = System.currentTimeMillis();
		for (ProgrammeItem item : items) {
			// Start is compared in seconds against the current time; an item starting in this very
			// second counts as already started.
			if(item.start>millis/1000){
				futureCount++;
			}
		}

		mProgrammes = new ArrayList<ProgrammeItem>();
		Log.d("Channel DEBUG:",Arrays.toString(Thread.currentThread().getStackTrace()));
		// The adapter keeps the caller's list object itself, so later changes to that list show
		// through getItem.
		mProgrammes = items;
		for (ProgrammeItem programme : items) {
			if(programme.channel.name.equalsIgnoreCase("Pink Action")){
				Log.d("ChannelA DEBUG:","" + programme.title);
			}
		}
		mChannelColumn = channelColumn;
	}

	public void resetData(List<ProgrammeItem> items, ChannelColumn channelColumn, boolean previous) {
		if (mProgrammes == null) {
			mProgrammes = new ArrayList<ProgrammeItem>();
		}
		showPrevious = previous;
		// The old list is cleared only when it is a different object, since clearing the incoming
		// list would empty the new data before it is counted.
		if (mProgrammes != items) {
			mProgrammes.clear();
		}
		
		totalCount = items.size();
		futureCount = 0;
		long millis = System.currentTimeMillis();
		for (ProgrammeItem item : items) {
			if(item.start>millis/1000){
				futureCount++;
			}
		}
		
		mProgrammes = items;
		mChannelColumn = channelColumn;
		notifyDataSetChanged();
	}

	/**
	 * Changes what getCount and getItem return, but does not itself call notifyDataSetChanged.
	 */
	public void setShowPrevious(boolean showPrevious){
		this.showPrevious = showPrevious;
	}

	@Override
	public View getView(int listIndex, View recycledView, ViewGroup parentView) {
		// The recycled view must be null or a ProgrammeRow, and the parent must be a
		// ProgrammeList, or the casts throw ClassCastException.
		return getView(listIndex, (ProgrammeRow) recycledView, (ProgrammeList) parentView);
	}

	private View getView(int index, ProgrammeRow row, ProgrammeList parent) {
		// Stays empty for hidden items, so a locked row is populated with no title.
		String title = "";
		if (row == null) {
			row = (ProgrammeRow) LayoutInflater.from(mContext).inflate(R.layout.epg_upcoming_programme_row, parent, false);
		}

		ProgrammeItem item = getItem(index);

		row.setTag(R.id.attached_item, item);
		row.setChannel(mChannelColumn);
		if(item.hide) {
			row.showlock();
		} else {
			row.showProgramm();
			title = item.title;
		}

		row.populate(item.start, title,item.getCategoryIconUrl());

		// The row showing the active programme is highlighted and stored in
		// StaticsHelper.usedView; every other row is explicitly deselected, because rows are
		// recycled.
		if (StaticsHelper.activeProgramme != null && item.id.equals(StaticsHelper.activeProgramme.id)) {
			row.select(true, false);
			StaticsHelper.usedView = row;
		} else {
			row.select(false, false);
		}
		
		// Uses the isOld flag set by the getItem call above.
		row.setIsOld(item.isOld);
				
		return row;
	}
}
