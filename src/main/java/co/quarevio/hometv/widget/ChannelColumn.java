/*
 * A horizontally expandable column that, on request, inflates a details panel as its second child
 * and fills it with one programme's image, title, time, rating, category icon, description,
 * credits and genres. It then expands so the panel shows. showProgrammeDetails is the entry point:
 * it asks the shared EPGTable which column has focus, hides the other column's panel if needed,
 * records the chosen row on the table and calls revealDetails. hideProgrammeDetails shrinks the
 * column, removes the panel when the animation ends, and clears the table's selection and focus.
 * setEPGTable must run before details are shown, since showProgrammeDetails reads mTable straight
 * away.
 */
package co.quarevio.hometv.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import co.quarevio.hometv.R;
import co.quarevio.hometv.epg.FiltersHelper;
import co.quarevio.hometv.epg.LoadCredits;
import co.quarevio.hometv.epg.LoadGenres;
import co.quarevio.hometv.model.ProgrammeItem;
import co.quarevio.hometv.utilities.Day;
import co.quarevio.hometv.utilities.Utilities;
import co.quarevio.hometv.widget.base.Credits;
import co.quarevio.hometv.widget.base.Expansion;
import co.quarevio.hometv.widget.base.HorizontalExpandableLayout;
import co.quarevio.hometv.widget.base.TextField;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

public class ChannelColumn extends HorizontalExpandableLayout {

	private Context mContext;
	private EPGTable mTable;
	private int mWidth, mHeight;

	public EPGTable getTable() {
		return mTable;
	}

	public ChannelColumn(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public ChannelColumn(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public ChannelColumn(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	public void init() {
		mWidth = mContext.getResources().getDimensionPixelOffset(R.dimen.epg_details_column_width);
		// Keeps the thumbnail at a 1136:640 ratio; for example, a width of 568 px gives 568 * 640
		// / 1136 = 320 px.
		mHeight = (int) (mWidth * 640 / 1136f);
	}

	public ScrollView getDetailsColumn() {
		// The child at index 1 is taken as the details panel, so a null result means no panel is
		// open.
		return (getChildCount() < 2) ? null : (ScrollView) getChildAt(1);
	}

	private void revealDetails(ProgrammeItem programme, boolean hideReminderButton) {

		// Set only when the panel is newly inflated, so a first reveal expands the column while a
		// reused panel only gets fresh content.
		boolean toogleRequired = false;

		ScrollView detailsColumn = getDetailsColumn();

		if (detailsColumn == null) {
			// Inflated without attaching so it gets this parent's layout params; addView then
			// appends it after the existing child, at index 1.
			detailsColumn = (ScrollView) LayoutInflater.from(mContext).inflate(R.layout.epg_item_details, this, false);
			addView(detailsColumn);

			toogleRequired = true;
		}

		detailsColumn.setOnTouchListener(new OnMovementListener(mContext, mTable));

		ReminderButton reminderBtn = new ReminderButton(
				(RelativeLayout) detailsColumn.findViewById(R.id.epg_reminder_btn), programme);

		ImageView programmePhoto = (ImageView) detailsColumn.findViewById(R.id.epg_details_image);
		TextView programmeTitle = (TextView) detailsColumn.findViewById(R.id.epg_details_title);
		TextView programmeTime = (TextView) detailsColumn.findViewById(R.id.epg_details_time);
		ImageView categoryIcon = (ImageView) detailsColumn.findViewById(R.id.epg_details_category_icon);
		TextView programmeType = (TextView) detailsColumn.findViewById(R.id.epg_details_programme_type);
		TextView programmeTypeTitle = (TextView) detailsColumn.findViewById(R.id.epg_details_genre_title);
		TextView categoryType = (TextView) detailsColumn.findViewById(R.id.epg_details_category_type);
		TextView rating = (TextView) detailsColumn.findViewById(R.id.epg_details_rating);
		TextView ratingTitle = (TextView) detailsColumn.findViewById(R.id.epg_details_rating_title);

		programmeType.setVisibility(View.GONE);
		programmeTypeTitle.setVisibility(View.GONE);

		// start is compared in seconds; a programme that has already started gets no photo, and a
		// future one shows it.
		if (programme.start < System.currentTimeMillis() / 1000)
			programmePhoto.setVisibility(View.GONE);
		else
			programmePhoto.setVisibility(View.VISIBLE);

		if (hideReminderButton) {
			reminderBtn.setVisiblity(View.GONE);
		} else {
			reminderBtn.setVisiblity(View.VISIBLE);
		}

		TextField programmeDesc = (TextField) detailsColumn.findViewById(R.id.epg_details_description);

		// The thumbnail URL asks for a crop at the panel's own size, such as
		// ".../width/568/height/320".
		UrlImageViewHelper.setUrlDrawable(programmePhoto, programme.getImageUri() + "/tasks/thumbnail_crop/width/"
				+ mWidth + "/height/" + mHeight);
		programmeTitle.setText(programme.title);
		categoryType.setText(programme.categoryName);
		rating.setText(programme.ageRating);
		programmeTime.setText(programmeTime
				.getText()
				.toString()
				.replaceAll(",.*",
						", " + Utilities.getLocalTime(programme.start, "HH:mm")));

		// The date becomes the Day.today() label when it matches the current local date, so the
		// final text reads "<today label or dd.MM.yyyy.>, HH:mm".
		String timeText = Utilities.formatTime(programme.start, "dd.MM.yyyy.");
		if (Utilities.formatTime(Utilities.getCurrentLocalTime(), "dd.MM.yyyy.").equals(timeText)) {
			timeText = Day.today();
		}
		programmeTime.setText(timeText + ", " + Utilities.getLocalTime(programme.start, "HH:mm"));

		// The rating and its title are shown or hidden together, depending on whether
		// Utilities.showRating accepts the rating text.
		if (Utilities.showRating((String) rating.getText())) {
			rating.setVisibility(View.VISIBLE);
			ratingTitle.setVisibility(View.VISIBLE);
		} else {
			rating.setVisibility(View.GONE);
			ratingTitle.setVisibility(View.GONE);
		}

		// An empty icon URL hides the icon rather than loading nothing into a visible view.
		if (programme.getCategoryIconUrl().length() == 0)
			categoryIcon.setVisibility(View.GONE);
		else {
			UrlImageViewHelper.setUrlDrawable(categoryIcon, programme.getCategoryIconUrl());
			categoryIcon.setVisibility(View.VISIBLE);
		}

		programmeDesc.setText(programme.description);
		programmeDesc.requestLayout();

		Credits credits = (Credits) detailsColumn.findViewById(R.id.credits_layout);

		// Credits are cleared first so that the previous programme's names never show while
		// LoadCredits fills this view for the new programme.
		credits.reset(true);

		new LoadCredits().execute(programme, credits);

		programmeType.setText("");

		// When genres are flagged empty, LoadGenres gets the row and its title to fill in.
		// Otherwise the joined names are shown, and both views are hidden if the string is empty.
		if (programme.emptyGenres) {
			new LoadGenres().execute(programme, programmeType, programmeTypeTitle);
		} else {
			programmeType.setText(FiltersHelper.getGenreNamesString(programme.genres));

			if (programmeType.getText() == null || "".equals(programmeType.getText())) {
				programmeType.setVisibility(View.GONE);
				programmeTypeTitle.setVisibility(View.GONE);
			} else {
				programmeType.setVisibility(View.VISIBLE);
				programmeTypeTitle.setVisibility(View.VISIBLE);
			}
		}

		// Expands only for a new panel or to reverse a hide still in progress (SHRINKING). A panel
		// that is already expanded keeps its size and only changes content.
		if ((toogleRequired) || (getState().equals(Expansion.State.SHRINKING))) {
			toggle(new ExpansionListener() {
				public void onStart(HorizontalExpandableLayout el, Expansion.Action action) {
					if (action == Expansion.Action.EXPAND)
						mTable.setFocusedChannel((ChannelColumn) el);
				}

				public void onEnd(HorizontalExpandableLayout el, Expansion.Action action) {
					if (el.getState() == Expansion.State.EXPANDED) {
						// Centres the column in the table; for example, a table 1200 wide, a
						// column 600 wide and left = 900 give offset 300 and performScroll(-600).
						int offset = Math.round((mTable.getWidth() - el.getWidth()) / 2);
						mTable.performScroll(-el.getLeft() + offset);
					}
				}
			});
		}
	}

	public void setEPGTable(EPGTable table) {
		mTable = table;
	}

	public void showProgrammeDetails(ProgrammeRow programmeRow, boolean hideReminderButton) {
		// The programme comes from the row's R.id.attached_item tag, which ProgrammeList sets on
		// its first-programme row.
		ProgrammeItem programme = (ProgrammeItem) programmeRow.getTag(R.id.attached_item);

		ChannelColumn focusedChannel = mTable.getFocusedChannel();

		/** user didn't select any channel, do it */
		if (focusedChannel == null) {
			mTable.setSelectedProgramme(programmeRow);
			revealDetails(programme, hideReminderButton);
		}
		/** user have selected this channel, perform programme selection */
		else if (focusedChannel == this) {
			mTable.setSelectedProgramme(programmeRow);
			revealDetails(programme, hideReminderButton);
		}
		/** user have selected another channel, let's change focus now */
		else if (focusedChannel != this) {
			// The other column is collapsed first, which also clears the table's focus and
			// selection before this column claims them.
			focusedChannel.hideProgrammeDetails();
			mTable.setSelectedProgramme(programmeRow);
			revealDetails(programme, hideReminderButton);
		}
	}

	public void hideProgrammeDetails() {

		final ScrollView detailsColumn = getDetailsColumn();

		if (detailsColumn != null) {
			// The panel is removed only in onEnd, so until then getDetailsColumn still returns it.
			// A reveal during the shrink reuses the panel, and the SHRINKING state makes it expand
			// again.
			shrink(250,new ExpansionListener()
			{
				@Override
				public void onEnd(HorizontalExpandableLayout el, Expansion.Action action)
				{
					removeView(detailsColumn);
				}

				@Override
				public void onStart(HorizontalExpandableLayout el, Expansion.Action action)
				{
				}				
			});

			// Selection and focus are cleared at once, not when the animation ends.
			mTable.setSelectedProgramme(null);
			mTable.setFocusedChannel(null);
		}
	}
}
