/*
 * Shows reminders from a ReminderMap as detail cards in a TwoWayView, ordered by start time. The
 * constructor and update() copy the map into the mReminders array and sort it; getView reads only
 * that array, so map changes appear after update() runs. The adapter observes itself, so each
 * notify shows the empty message when the map is null or empty and hides it otherwise. Binding a
 * card fills its texts, starts LoadCredits and sometimes LoadGenres tasks, and loads cover, logo
 * and category images by URL.
 */
package co.quarevio.hometv.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import co.quarevio.hometv.AppData;
import co.quarevio.hometv.R;
import co.quarevio.hometv.epg.FiltersHelper;
import co.quarevio.hometv.epg.LoadCredits;
import co.quarevio.hometv.epg.LoadGenres;
import co.quarevio.hometv.epg.ReminderMap;
import co.quarevio.hometv.rest.xml.Reminder;
import co.quarevio.hometv.utilities.Day;
import co.quarevio.hometv.utilities.Utilities;
import co.quarevio.hometv.widget.OnMovementListener;
import co.quarevio.hometv.widget.ReminderRemoveButton;
import co.quarevio.hometv.widget.base.Credits;
import co.quarevio.hometv.widget.base.TextField;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.Arrays;
import java.util.Comparator;

import org.lucasr.twowayview.TwoWayView;

public class EPGRemindersAdapter extends BaseAdapter 
{	
	/**
	 * The live map; only the sorted copy in mReminders backs getCount and getItem.
	 */
	private ReminderMap mRemindersReal;
	
	private Reminder[] mReminders;	
	
	private View mBackground; 
	
	private View mMsg; 
	
	private int mLayout;
	
	private Context mContext;
	
	private String urlStart;
	
	/**
	 * Set only for the epg_item_details_reminder layout; such cards also load a channel logo.
	 */
	private boolean isRealReminder = false;
	
	private DataSetObserver mDataObserver;
	
	private int mHeight = 0;
	private int mWidth = 0;
	
	 /**
	  * Orders by start ascending; Arrays.sort on objects is stable, so equal starts keep the map's
	  * array order.
	  */
	 public class QuickComparator implements Comparator<Reminder> {
			@Override
			public int compare(Reminder lhs, Reminder rhs) {
			return ((Long)lhs.start).compareTo(rhs.start);
			}
	    }
	 
	 
	public EPGRemindersAdapter(Context ctx, ReminderMap list, int layout, View background, View msg)  
	{
		mBackground = background;
		mMsg = msg;
		mContext = ctx;
		mRemindersReal = list;
		// A null map gives an empty array, so getCount returns 0.
		mReminders = mRemindersReal == null ? new Reminder[0] : list.toArray();
		Arrays.sort(mReminders, new QuickComparator() );
		mLayout = layout;
		
		if(layout == R.layout.epg_item_details_reminder)
			isRealReminder = true;
		
		urlStart = AppData.epgImagesBaseUrl;
		int len = 0;
		if(urlStart == null)
			urlStart = "";
		else
			len = Math.max(0, urlStart.indexOf("/uploads"));
		// Keeps the part of the base URL before "/uploads", e.g. "X/uploads/Y" becomes
		// "X/client_api.php/image/transform/video_id/". A null base, or one without "/uploads",
		// leaves only the path.
		urlStart = urlStart.substring(0,len) + "/client_api.php/image/transform/video_id/";
		
		mWidth = mContext.getResources().getDimensionPixelOffset(R.dimen.epg_details_column_width);
		// Keeps the cover at 1136 by 640 proportions, e.g. width 568 gives 568 * 640 / 1136 = 320.
		mHeight = (int)(mWidth * 640/1136f);

		// Registered on this adapter itself, so each notifyDataSetChanged refreshes the empty
		// message.
		mDataObserver = new DataSetObserver() 
		{
			@Override
			public void onChanged() 
			{
				onDataChanged();
				super.onChanged();
			}
		};
		
		this.registerDataSetObserver(mDataObserver);
	}
	
	@Override
	public int getCount() 
	{
		return mReminders == null ? 0 : mReminders.length;
	}

	@Override
	public Reminder getItem(int position) 
	{
		return mReminders[position];
	}

	@Override
	public long getItemId(int position) 
	{
        return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// The parent must be a TwoWayView; it is passed to the touch listener below.
		TwoWayView tv = (TwoWayView)parent;
		if(convertView == null)
		{				        	
			convertView = LayoutInflater.from(mContext).inflate(mLayout, parent, false);
		}

		Reminder r = getItem(position);
		
		RelativeLayout reminderButton = (RelativeLayout)convertView.findViewById(R.id.epg_reminder_btn);
		// Wires the reminder button to this reminder and adapter on every bind, since views are
		// reused without a holder.
		ReminderRemoveButton removeButton= new ReminderRemoveButton(reminderButton, r,this);

		ImageView imgDetails = ((ImageView)convertView.findViewById(R.id.epg_details_image));
		TextView titleDetail = (TextView)convertView.findViewById(R.id.epg_details_title);
		TextView dateDetail = (TextView)convertView.findViewById(R.id.epg_details_time);
		TextView programTypeDetail = ((TextView)convertView.findViewById(R.id.epg_details_programme_type));
		TextView programTypeTitle = ((TextView)convertView.findViewById(R.id.epg_details_genre_title));
		ImageView categoryIcon = (ImageView)convertView.findViewById(R.id.epg_details_category_icon);
		TextView categoryDetail = (TextView)convertView.findViewById(R.id.epg_details_category_type);
		TextView ratingDetail = (TextView)convertView.findViewById(R.id.epg_details_rating);
		ImageView circleReminder = ((ImageView)convertView.findViewById(R.id.circleReminder));
		ImageView clockReminder = ((ImageView)convertView.findViewById(R.id.clockReminder));
		
		Credits creditsReminder = (Credits)convertView.findViewById(R.id.credits_layout);
		
		TextView ratingDetailTitle = (TextView)convertView.findViewById(R.id.epg_details_rating_title);
		
		// Genre views start hidden and are shown below only when there is text for them.
		programTypeDetail.setVisibility(View.GONE);
		programTypeTitle.setVisibility(View.GONE);
		
		new LoadCredits().execute(r.programme, creditsReminder);
				
		clockReminder.setSelected(true);
		circleReminder.setSelected(true);
		
		
		clockReminder.setAlpha(1.0f);
		
		
		
		if(isRealReminder)
		{
			ImageView img = (ImageView)convertView.findViewById(R.id.channel_logo);
			// The logo is cached for 864000000 ms, ten days.
			UrlImageViewHelper.setUrlDrawable(img, r.channelLogoUrl + "/tasks/thumbnail_h/height/" + Utilities.getLogoSize(), null, 864000000L);
		}

		TextField shortDesc = (TextField)convertView.findViewById(R.id.epg_details_description);
		
		// coverImageUrl must be non-null. The placeholder is not loaded; the image view is
		// emptied instead, so a recycled card drops the cover it showed before.
		if(!r.coverImageUrl.endsWith("/uploads/no_thumbnail.jpg"))
			UrlImageViewHelper.setUrlDrawable(imgDetails, 
			r.coverImageUrl + "/tasks/thumbnail_crop/width/" + mWidth + "/height/" + mHeight);
		else
			imgDetails.setImageDrawable(null);
		
		if(r.title == null)
				titleDetail.setText("");
			else
				titleDetail.setText(r.title);
		
		String dateText = Utilities.formatTime(r.start, "dd.MM.yyyy.");
		String today = Utilities.formatTime(Utilities.getCurrentLocalTime(), "dd.MM.yyyy.");
		
		// Compares the formatted days; == covers both being null. A reminder starting today is
		// labelled with Day.today() instead of its date.
		if(today == dateText || (today != null && today.equals(dateText)))
			dateText = Day.today();
		
		dateDetail.setText( dateText + ", " + Utilities.getLocalTime(r.start, "HH:mm"));
		
		if(r.programme != null && r.programme.categoryName != null)
			categoryDetail.setText(r.programme.categoryName);
		else
			categoryDetail.setText("");
		
		if(r.programme != null && r.programme.ageRating != null)
			ratingDetail.setText(r.programme.ageRating);
		else
			ratingDetail.setText("");
		
		// Empty genres are fetched in the background; otherwise the known names are joined and the
		// views hide when the result is empty.
		if(r.programme != null){
			if(r.programme.emptyGenres)
				new LoadGenres().execute(r.programme, programTypeDetail, programTypeTitle);
			else{
				String genreNames = FiltersHelper.getGenreNamesString(r.programme.genres);
				programTypeDetail.setText(genreNames);
				if(programTypeDetail.getText() == null || "".equals(programTypeDetail.getText())){
					programTypeDetail.setVisibility(View.GONE);
					if(programTypeTitle != null)
						programTypeTitle.setVisibility(View.GONE);
				}
				else{
					programTypeDetail.setVisibility(View.VISIBLE);
					if(programTypeTitle != null)
						programTypeTitle.setVisibility(View.VISIBLE);
				}
			}
		}
		else {
			// Without a programme the reminder's own category is shown, but the genre title stays
			// hidden.
			programTypeDetail.setText(r.category);
			programTypeDetail.setVisibility(View.VISIBLE);
		}

		shortDesc.setText(r.description);
		shortDesc.requestLayout();	
		
		// Rating and its title show only when Utilities.showRating accepts the text set above.
		if(Utilities.showRating((String)ratingDetail.getText()))
		{
			ratingDetail.setVisibility(View.VISIBLE);
			ratingDetailTitle.setVisibility(View.VISIBLE);
		}
		else
		{
			ratingDetail.setVisibility(View.GONE);
			ratingDetailTitle.setVisibility(View.GONE);
		}
		
		
		String categoryIconUrl = null;
        if(r.programme != null)
            categoryIconUrl = r.programme.getCategoryIconUrl();
		if(categoryIconUrl == null)
			categoryIcon.setVisibility(View.GONE);
		else
		{
			UrlImageViewHelper.setUrlDrawable(categoryIcon, categoryIconUrl);
			categoryIcon.setVisibility(View.VISIBLE);
		}

		// A ScrollView card takes the touch listener itself; any other card gives it to its first
		// child.
		View background;
		if(convertView instanceof ScrollView)
			background = convertView;
		else
			background = ((ViewGroup)convertView).getChildAt(0);
		background.setOnTouchListener(new OnMovementListener(mContext, tv));
				
		return convertView;
	}

	
	
	/**
	 * Recopies and resorts the map, then notifies, which also refreshes the empty message.
	 */
	public  void update() 
	{
		mReminders = mRemindersReal == null ? new Reminder[0] : mRemindersReal.toArray();
		Arrays.sort(mReminders, new QuickComparator());
		notifyDataSetChanged();
	}
	
	private void onDataChanged()
	{
			
		// Reads the live map, not mReminders, so it tracks the map even before update().
		if(mRemindersReal == null || mRemindersReal.size() == 0)
		{
			if(mMsg != null)
				mMsg.setVisibility(View.VISIBLE);
		}
		else
		{
			// INVISIBLE keeps the message's space in the layout.
			if(mMsg != null)
				mMsg.setVisibility(View.INVISIBLE);
		}
	}
}
