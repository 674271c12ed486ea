/*
 * A ListView that keeps two optional header rows, built once and then refreshed in place. One is a
 * channel header with a logo and play button; the other is a first-programme row with cover image,
 * times, progress and category icon. Each header stores its view holder as its tag, so later calls
 * reuse the same child views. Pressing play asks the hosting BaseActivity for a PIN, and on
 * success hands the stream details to MainActivity and starts it. getFirstPosition reports header
 * positions as 0.
 */
package co.quarevio.hometv.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import co.quarevio.hometv.JustData;
import co.quarevio.hometv.R;
import co.quarevio.hometv.activity.BaseActivity;
import co.quarevio.hometv.activity.MainActivity;
import co.quarevio.hometv.application.App;
import co.quarevio.hometv.davor.ProgressIndicator;
import co.quarevio.hometv.model.ProgrammeItem;
import co.quarevio.hometv.rest.xml.Channel;
import co.quarevio.hometv.utilities.ParentState;
import co.quarevio.hometv.utilities.Utilities;
import co.quarevio.hometv.widget.base.TextField;

import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

public class ProgrammeList extends ListView {

	/**
	 * Shared by every cover load: when an image arrives, the view stored as the ImageView's tag
	 * (the spinner set before loading) is hidden.
	 */
	static UrlImageViewCallback imageViewCallback = new UrlImageViewCallback() {
		@Override
		public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
			if ((imageView.getTag() instanceof View)) {
				((View) imageView.getTag()).setVisibility(View.GONE);
			}
		}
	};

	private FrameLayout mChannelHeader;
	private ProgrammeRow mFirstProgramme;
	private Context mContext;
	private Drawable mLoader;

	public ProgrammeList(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ProgrammeList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		setDividerHeight(1);

		mContext = context;
		mLoader = mContext.getResources().getDrawable(R.drawable.loader_150);
	}

	public int getFirstPosition() {
		int pos = getFirstVisiblePosition();

		// Positions held by header rows collapse to 0; for example, with two headers,
		// first-visible positions 0 and 1 give 0, while 2 stays 2.
		if (pos <= getHeaderViewsCount() - 1)
			pos = 0;

		return pos;
	}

	public int getScrollOffset() {
		return super.computeVerticalScrollOffset();
	}

	public void addChannelHeader(final Channel channel, long channelId, final String channelLogoUri) {
		boolean addView = false;
		ChannelHeaderHolder viewHolder = new ChannelHeaderHolder();

		// The first call inflates the header and fills a new holder; later calls read the holder
		// back from the tag set further down.
		if (mChannelHeader == null) {
			mChannelHeader = (FrameLayout) LayoutInflater.from(mContext).inflate(R.layout.programme_list_header, this,
					false);

			addView = true;

			viewHolder.channelLogo = (ImageView) mChannelHeader.findViewById(R.id.channel_logo);
			viewHolder.playBtn = (ImageView) mChannelHeader.findViewById(R.id.channel_btn_play);
		} else {
			viewHolder = (ChannelHeaderHolder) mChannelHeader.getTag();
		}

		if (Utilities.eachNotNull(viewHolder.channelLogo, viewHolder.playBtn)) {
			// 10 * 24 * 60 * 60 * 1000 = 864,000,000 ms (ten days) is passed as the logo's cache
			// duration.
			UrlImageViewHelper.setUrlDrawable(viewHolder.channelLogo, channelLogoUri
					+ "/tasks/thumbnail_h/height/" + Utilities.getListLogoSize(), null, 10 * 24 * 60 * 60 * 1000);

			viewHolder.playBtn.setTag(R.id.channel_id, channelId);
			
			String rating = "";
			ParentState parentState = ParentState.UNKOWN;
			// Rating and parental state come from the channel's first programme today; with none,
			// the rating is "" and the state is UNKOWN.
			ProgrammeItem programme = Utilities.getFirstProgrammeItem(channel.todayProgrammes);
			if(programme!=null)
			{
				rating = programme.ageRating;
				parentState = programme.getParentState();
			}
			
			
			// The play button shows only for an available channel whose first programme is not
			// HIDDEN. INVISIBLE keeps the button's space in the layout.
			if (channel.isAvailable()) {

				if (parentState == ParentState.HIDDEN) {
					viewHolder.playBtn.setVisibility(INVISIBLE);
				} else {
					viewHolder.playBtn.setVisibility(VISIBLE);
				}
				
				final String parentRating = rating;

				viewHolder.playBtn.setOnClickListener(new View.OnClickListener() {

					private static final String TAG = "EPGScreen";

					@Override
					public void onClick(View v) {
						// Strips every whitespace character from the stream URL before use.
						final String streamUrl = channel.streamUrl.replaceAll("\\s*", "");
						final long channelId = channel.id;
						final String logoUrl = channel.logoUrl + "/tasks/thumbnail_h/height/"
								+ Utilities.getListLogoSize();
						final float channelAR = channel.getAspectRatio();
						String channelRating = channel.getRating();

						((BaseActivity) mContext).enterPin(5, parentRating, channelRating, new BaseActivity.PopupCallback() {
							
							@Override
							public void onSuccess()
							{
								Log.i(TAG, "Selected channel: " + channel.name + " --> " + streamUrl);
								// The stream details are handed to MainActivity through
								// setStreamUrl, and the URL is also passed as the "stream-url"
								// extra.
								MainActivity.setStreamUrl(streamUrl, channelId, logoUrl, channelAR);

								Intent playerIntent = new Intent(App.getContext(), MainActivity.class);

								playerIntent.putExtra("stream-url", streamUrl);
								mContext.startActivity(playerIntent);
							}
							
							@Override
							public void onFailure()
							{	
							}
						});
					}
				});
			} else {
				viewHolder.playBtn.setVisibility(INVISIBLE);
			}

			mChannelHeader.setTag(viewHolder);

			if (addView)
				addHeaderView(mChannelHeader);
		}
	}

	class FirstProgrammeHolder {
		public ViewGroup infoBlock;
		public ImageView coverImage;
		public TextField title;
		public TextField startTime;
		public TextField endTime;
		public ProgressIndicator progressIndicator;
		public ImageView iconCategory;
	};

	class ChannelHeaderHolder {
		public ImageView channelLogo;
		public ImageView playBtn;
	};

	public void hideFirstProgramme() {
		// Clearing the field makes the next addFirstProgramme inflate a fresh row.
		if (mFirstProgramme != null) {
			removeHeaderView(mFirstProgramme);
			mFirstProgramme = null;
		}
	}

	/**
	 * Returns the refreshed row, or null when the programme is HIDDEN (the row is removed) or a
	 * required child view is missing.
	 */
	public ProgrammeRow addFirstProgramme(ProgrammeItem progItem, ChannelColumn channel, boolean previousShow) {
		ProgrammeRow row = null;

		ParentState parentState = progItem.getParentState();

		switch (parentState) {
		case HIDDEN:
			hideFirstProgramme();
			break;
		default:

			// The cover prefers the channel's live image and falls back to the programme's image
			// when that is null or empty.
			String coverImg = progItem.channel.liveImageUrl;
            if(coverImg == null || "".equals(coverImg))
            	coverImg = progItem.getImageUri();

			String currentProgrammeImageUri = coverImg;
			String currentProgrammeTitle = progItem.title;
			long currentProgrammeStart = progItem.start;
			long currentProgrammeEnd = progItem.stop;
			int currentProgrammePercent = progItem.progress;

			boolean addView = false;
			FirstProgrammeHolder viewHolder = new FirstProgrammeHolder();

			if (mFirstProgramme == null) {
				mFirstProgramme = (ProgrammeRow) LayoutInflater.from(mContext).inflate(
						R.layout.programme_list_first_programme, this, false);

				addView = true;

				viewHolder.infoBlock = (ViewGroup) mFirstProgramme.findViewById(R.id.channel_current_programme_info);
				viewHolder.coverImage = (ImageView) mFirstProgramme
						.findViewById(R.id.channel_current_programme_cover_image);
				viewHolder.title = (TextField) mFirstProgramme.findViewById(R.id.channel_current_programme_title);
				viewHolder.startTime = (TextField) mFirstProgramme.findViewById(R.id.channel_current_programme_start);
				viewHolder.endTime = (TextField) mFirstProgramme.findViewById(R.id.channel_current_programme_end);
				viewHolder.progressIndicator = (ProgressIndicator) mFirstProgramme
						.findViewById(R.id.channel_current_programme_progress);
				viewHolder.iconCategory = (ImageView) mFirstProgramme.findViewById(R.id.programme_icon);
			} else {
				viewHolder = (FirstProgrammeHolder) mFirstProgramme.getTag();
			}

			if (Utilities.eachNotNull(viewHolder.coverImage, viewHolder.title, viewHolder.startTime, viewHolder.endTime,
					viewHolder.progressIndicator)) {

				// Details are allowed only once the programme has started. A future programme
				// hides the info block, keeping its space, and switches to the live image.
				mFirstProgramme.showDetails = progItem.start <= System.currentTimeMillis() / 1000;
				if (progItem.start > System.currentTimeMillis() / 1000) {
					currentProgrammeImageUri = progItem.channel.liveImageUrl;
					viewHolder.infoBlock.setVisibility(View.INVISIBLE);
				} else
					viewHolder.infoBlock.setVisibility(View.VISIBLE);

				if ((currentProgrammeImageUri == null) || ("".equals(currentProgrammeImageUri)))
					currentProgrammeImageUri = progItem.getImageUri();

				final int w = mContext.getResources().getDimensionPixelOffset(R.dimen.epg_channel_column_width);
				// A height in the 1.775 ratio; for example, w = 355 gives 200.
				final int h = (int) (w / 1.775f);
				int imageWidth;
				int imageHeight;

				// A width within 10 px of the home image reuses the home dimensions exactly; for
				// example, w = 478 with homeImgWidth 480 takes the home size.
				if (Math.abs(w - JustData.homeImgWidth) < 10) {
					imageWidth = JustData.homeImgWidth;
					imageHeight = JustData.homeImgHeight;
				} else {
					imageWidth = w;
					imageHeight = h;
				}

				View container = (View) viewHolder.coverImage.getParent();
				ViewGroup.LayoutParams params = container.getLayoutParams();
				// The container gets its final height before the image arrives.
				params.height = imageHeight;

				container.requestLayout();

				View progress = mFirstProgramme.findViewById(R.id.progressBar);

				// The spinner shows only while the cover has no drawable, so a reused row that
				// still holds an image keeps it hidden.
				if (viewHolder.coverImage.getDrawable() != null)
					progress.setVisibility(View.GONE);
				else
					progress.setVisibility(View.VISIBLE);

				// currentProgrammeImageUri only decides between loading and clearing; the URL
				// loaded is built from coverImg. 2 * 60 * 1000 = 120,000 ms is the cache duration.
				if (currentProgrammeImageUri != null) {
					viewHolder.coverImage.setTag(progress);
					UrlImageViewHelper.setUrlDrawable(viewHolder.coverImage, coverImg
							+ "/tasks/thumbnail_crop/width/" + imageWidth + "/height/" + imageHeight, null, 2 * 60
							* 1000, imageViewCallback);
				} else {
					progress.setVisibility(View.GONE);
					viewHolder.coverImage.setImageDrawable(null);
				}

				viewHolder.title.setText(currentProgrammeTitle);
				viewHolder.startTime.setText(Utilities.getLocalTime(currentProgrammeStart,
						"HH:mm"));
				viewHolder.endTime.setText(Utilities.getLocalTime(currentProgrammeEnd,
						"HH:mm"));

				viewHolder.progressIndicator.setPercent(currentProgrammePercent);

				// 5 * 24 * 60 * 60 * 1000 = 432,000,000 ms (five days) is the icon's cache
				// duration.
				UrlImageViewHelper.setUrlDrawable(viewHolder.iconCategory, progItem.getCategoryIconUrl(), null,
						5 * 24 * 60 * 60 * 1000);

				// The holder tag is read back on later calls, and R.id.attached_item is read by
				// ChannelColumn.showProgrammeDetails.
				mFirstProgramme.setTag(viewHolder);
				mFirstProgramme.setTag(R.id.attached_item, progItem);
				mFirstProgramme.setChannel(channel);

				// LOCKED shows the lock and VISIBLE shows the programme; any other state leaves
				// the row as it is.
				switch (parentState) {
				case HIDDEN:
					mFirstProgramme.hideProgramm();
					break;
				case LOCKED:
					mFirstProgramme.showLockForToday();
					break;
				case VISIBLE:
					mFirstProgramme.showProgramm();
					break;

				default:
					break;

				}
				// The header is added only when just inflated, so repeated calls refresh it rather
				// than stacking copies.
				if (addView)
					addHeaderView(mFirstProgramme);

				row = mFirstProgramme;
			}
		}
		return row;
	}
}
