/*
 * Builds a horizontally scrolling grid of live channel tiles, in which each adapter position is
 * one column holding up to mRows channels. The constructor computes the tile and thumbnail sizes
 * and keeps only the channels that may be shown. getView fills each column with TileViews showing
 * the current programme, logo and cover image, and gives each tile a lock state from the ratings.
 * A tile click asks the hosting BaseActivity for a PIN; on success it sets MainActivity's stream
 * and starts MainActivity. The size fields are static, so every instance shares the sizes worked
 * out by the first one.
 */
package co.quarevio.hometv.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import co.quarevio.hometv.JustData;
import co.quarevio.hometv.L10N;
import co.quarevio.hometv.R;
import co.quarevio.hometv.activity.BaseActivity;
import co.quarevio.hometv.activity.MainActivity;
import co.quarevio.hometv.application.App;
import co.quarevio.hometv.davor.SetupElements;
import co.quarevio.hometv.epg.ChannelMap;
import co.quarevio.hometv.model.ProgrammeItem;
import co.quarevio.hometv.rest.xml.Channel;
import co.quarevio.hometv.utilities.ParentState;
import co.quarevio.hometv.utilities.Utilities;
import co.quarevio.hometv.widget.base.LockView;
import co.quarevio.hometv.widget.base.TextField;

import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.ArrayList;
import java.util.List;

import org.lucasr.twowayview.TwoWayView;

public class CoverTilesAdapter extends BaseAdapter {

	private Context mContext;
	private List<Channel> mChannels;
	private ChannelMap mChannelMap;
	private int mRows = 2;
	/**
	 * Static and set only while zero, so the first instance fixes the tile size for every later
	 * instance, whatever height those are given.
	 */
	private static int mWidth = 0;
	private static int mHeight = 0;
	private static int imageWidth = 0;
	private static int imageHeight = 0;
	private int height;
	/**
	 * Cover images are cached for two minutes: 2 × 60 × 1000 = 120000 ms.
	 */
	final long cacheDuration = 2 * 60 * 1000L;

	public CoverTilesAdapter(Context ctx, ChannelMap channelMap, int rows, int w, int height) {
		mChannels = new ArrayList<Channel>();

		Log.d("pictureTasks", "covertiles");
		mContext = ctx;
		mChannelMap = channelMap;

		SetupElements info = new SetupElements(ctx);

		// The row count comes from SetupElements, not from the rows argument.
		mRows = info.getHomeRows();

		this.height = height;

		if (mHeight == 0) {
			// Example: height 720 with 2 rows gives 360, and the width becomes (int)(360 × 1.775)
			// = 639.
			imageHeight = mHeight = this.height / mRows;
		}

		if (mWidth == 0) {
			imageWidth = mWidth = (int) ((float) mHeight * 1.775);
		}

		// The two checks run in sequence, so a very wide thumbnail can be divided by 3 and then by
		// 2. Example: a width of 958 becomes 319 and stays there, while 639 skips this step and
		// halves to 319.
		if (imageWidth > 700) {
			imageWidth = imageWidth / 3;
			imageHeight = imageHeight / 3;
		}

		if (imageWidth > 400) {
			imageWidth = imageWidth / 2;
			imageHeight = imageHeight / 2;
		}

		// Publishes the full tile size, not the reduced thumbnail size, through JustData.
		JustData.homeImgWidth = mWidth;
		JustData.homeImgHeight = mHeight;

		prepareData();
	}

	private String getCoverImageUrl(Channel channel) {
		return channel.liveImageUrl + "/tasks/thumbnail_crop/width/" + imageWidth + "/height/" + imageHeight;
	}

	private String getLogoUrl(Channel channel) {
		return channel.logoUrl + "/tasks/thumbnail_h/height/" + Utilities.getLogoSize();
	}

	/**
	 * Preloads each channel's cover (two-minute cache) and logo (10 days = 864000000 ms) into
	 * UrlImageViewHelper's cache.
	 */
	private void downloadAllImages() {
		for (Channel channel : mChannels) {
			String coverUrl = getCoverImageUrl(channel);
			if (coverUrl != null) {
				UrlImageViewHelper.loadUrlDrawable(mContext, coverUrl, cacheDuration);
			}
			String logoUrl = getLogoUrl(channel);
			UrlImageViewHelper.loadUrlDrawable(mContext, logoUrl, 1000L * 60L * 60L * 24L * 10L);
		}
	}

	private void prepareData() {
		if (mChannels == null) {
			mChannels = new ArrayList<Channel>();
		}
		mChannels.clear();
		Channel[] channels = mChannelMap.toArray();
		for (Channel channel : channels) {

			try {
				// A channel is kept only if neither it nor its first programme is HIDDEN and it is
				// available.
				if (channel.getParentState() != ParentState.HIDDEN
						&& Utilities.getFirstProgrammeItem(channel.programmes).getParentState() != ParentState.HIDDEN
						&& channel.isAvailable()) {
					mChannels.add(channel);
				}
			} catch (Exception e) {
				// Fall back to the channel's own state when the programme check fails
				try {
					if (channel.getParentState() != ParentState.HIDDEN) {
						mChannels.add(channel);
					}
				} catch (Exception e1) {
				}
			}
		}
	}

	@Override
	public int getCount() {
		// Counts columns, not channels. Example: 5 channels in 2 rows give ceil(2.5) = 3 columns.
		return (int) Math.ceil((float) mChannels.size() / mRows);
	}

	@Override
	public Channel getItem(int position) {
		// Here position is a channel index into mChannels, not a column index as in getCount.
		return mChannels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int col, View view, ViewGroup parent) {

		Log.d("pictureTasks", "position: " + col);
		LinearLayout column = (LinearLayout) view;

		if (mContext != null) {
			if (column == null) {
				column = new LinearLayout(mContext);
				column.setOrientation(LinearLayout.VERTICAL);
				column.setBackgroundColor(Color.parseColor("#2b2b2b"));
				column.setLayoutParams(new TwoWayView.LayoutParams(mWidth, ViewGroup.LayoutParams.MATCH_PARENT));
				column.setWeightSum(mRows);
			}

			// Removes the black filler cell, found by its View.class tag, that an earlier bind may
			// have added to this recycled column.
			View v  = column.findViewWithTag(View.class);
			if (v != null) {
				column.removeView(v);
			}

			// Example: column 2 with 2 rows gives start 4 and stop min(6, 5) = 5, so only one tile
			// is drawn.
			int start = col * mRows;
			int stop = Math.min(start + mRows, mChannels.size());

			for (int index = start; index < stop; index++) {

				// Tiles are reused by their position within the column; a missing one is inflated,
				// and a ViewHolder is attached to it.
				TileView cover = (TileView) column.getChildAt(index - start);

				ViewHolder holder;

				if (cover == null) {
					cover = (TileView) LayoutInflater.from(mContext).inflate(R.layout.home_cover_tile, null);
					cover.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
					column.addView(cover);

					holder = new ViewHolder();

					holder.coverImage = (ImageView) cover.findViewById(R.id.channel_cover);
					holder.channelLogo = (ImageView) cover.findViewById(R.id.channel_logo);
					holder.programmeTitle = (TextField) cover.findViewById(R.id.programme_title);
					holder.startTime = (TextField) cover.findViewById(R.id.programme_start);

					cover.setTag(holder);

				} else {

					holder = (ViewHolder) cover.getTag();
				}

				View info = cover.findViewById(R.id.epg_next_programme);
				LockView coverTileLockLayout = (LockView) cover.findViewById(R.id.lockView);
				View gradient = cover.findViewById(R.id.gradient_holder);

				View progress = cover.findViewById(R.id.progressBar);
				// This tag is replaced by the stream URL further down.
				cover.setTag(R.id.attached_item, getItem(index));

				ProgrammeItem currently = Utilities.getFirstProgrammeItem(getItem(index).programmes);

				String programmeRating = "";

				// The first programme is shown only once it has started (start in seconds before
				// now); otherwise the tile shows a localized unknown-programme label and no time.
				if (currently != null && currently.start < (System.currentTimeMillis() / 1000)) {
					programmeRating = currently.ageRating;
					holder.programmeTitle.setText(currently.title);
					holder.startTime.setText(Utilities.formatTime(currently.start, "HH:mm"));
					holder.startTime.setVisibility(View.VISIBLE);
				} else {
					programmeRating = "";
					holder.programmeTitle.setText(L10N.getTarget("video/lbl_unknown_programme", "(nepoznati programski sadržaj)"));
					holder.startTime.setText("");
					holder.startTime.setVisibility(View.GONE);
				}

				// When no stream is set yet, the top tile of the first column supplies the initial
				// stream, with whitespace removed from its URL.
				if (MainActivity.getStreamUrl() == null && col == 0 && index == start) {
					Log.i("HomeScreen", "Setting initial stream url [" + getItem(index).streamUrl.replaceAll("\\s*", "") + "]");
					MainActivity.setStreamUrl(getItem(index).streamUrl.replaceAll("\\s*", ""), getItem(index).id, getItem(index).logoUrl + "/tasks/thumbnail_h/height/"
							+ Utilities.getListLogoSize(), getItem(index).getAspectRatio());
				}

				ParentState state = Utilities.getStateForRatings(programmeRating, getItem(index).getRating());
				// LOCKED and HIDDEN both hide the programme info and show the lock; only VISIBLE
				// shows the info with the gradient.
				switch (state) {

				case VISIBLE:
					info.setVisibility(View.VISIBLE);
					coverTileLockLayout.showProgram();
					gradient.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.epg_current_info_gradient));
					break;

				case LOCKED:
				case HIDDEN:
					info.setVisibility(View.INVISIBLE);
					coverTileLockLayout.showCoverTileLock();
					gradient.setBackgroundDrawable(null);
					break;

				default:
					break;
				}

				// These tags are read by coverListener. If streamUrl is null, replaceAll throws,
				// and the tile gets no click listener.
				try {

					cover.setTag(R.id.attached_item, getItem(index).streamUrl.replaceAll("\\s*", ""));
					cover.setTag(R.id.channel_id, index);
					cover.setTag(R.id.parent_state, state);
					cover.setTag(R.id.rating, programmeRating);
					cover.setOnClickListener(coverListener);

				} catch (Exception e) {

					cover.setOnClickListener(null);
				}

				String logoUrl = getLogoUrl(getItem(index));
				
				UrlImageViewHelper.setUrlDrawable(holder.channelLogo, logoUrl, null, 1000L * 60 * 60 * 24 * 10);

				String coverUrl = getCoverImageUrl(getItem(index));
				
				// Tagging the image with its progress view lets the load callback hide that
				// spinner.
				holder.coverImage.setTag(progress);
				UrlImageViewHelper.setUrlDrawable(holder.coverImage, coverUrl, null, cacheDuration, callback);

				// A drawable that is already set (for example from the cache) hides the spinner at
				// once; otherwise it stays visible until onLoaded runs.
				if (holder.coverImage.getDrawable() != null) {
					progress.setVisibility(View.GONE);
				} else {
					progress.setVisibility(View.VISIBLE);
				}
			}

			// Fill the unused cells of the last column with a black placeholder
			int drawnCellCount = stop - start;
			// Example: a recycled column with 2 tiles that now draws 1 loses its extra tile and
			// gains one filler view.
			int viewCellCount = column.getChildCount();
			if (viewCellCount > drawnCellCount) {

				column.removeViews(drawnCellCount, viewCellCount - drawnCellCount);

				View background = new View(mContext);
				background.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
				background.setBackgroundColor(Color.BLACK);

				// The View.class tag marks this cell as filler, so the next bind of this column
				// can find and remove it.
				background.setTag(View.class);
				column.addView(background);
			}
		}

		return column;
	}

	View.OnClickListener coverListener = new View.OnClickListener() {

		private static final String TAG = "HomeScreen";

		@Override
		public void onClick(View v) {

			// channel_id holds the index into mChannels that was set when the tile was bound.
			final Integer i = (Integer) v.getTag(R.id.channel_id);
			final String finalStreamUrl = (String) v.getTag(R.id.attached_item);

			// Clicks on HIDDEN tiles or unavailable channels are ignored; other clicks go through
			// the activity's PIN check with the programme and channel ratings.
			if (v.getTag(R.id.parent_state) != ParentState.HIDDEN && getItem(i).isAvailable()) {

				((BaseActivity) mContext).enterPin(5, (String) v.getTag(R.id.rating), getItem(i).getRating(), new BaseActivity.PopupCallback() {

					@Override
					public void onSuccess() {

						Log.i(TAG, "Selected channel: " + getItem(i).name + " --> " + finalStreamUrl);
						// The stream is set before MainActivity starts, and its URL is also passed
						// as the stream-url extra.
						MainActivity.setStreamUrl(finalStreamUrl, getItem(i).id, getItem(i).logoUrl + "/tasks/thumbnail_h/height/" + Utilities.getListLogoSize(), getItem(i)
								.getAspectRatio());

						Intent intent = new Intent(App.getContext(), MainActivity.class);
						intent.putExtra("stream-url", finalStreamUrl);
						mContext.startActivity(intent);

					}

					@Override
					public void onFailure() {
						Log.d("", "");
					}
				});

			}

		}
	};

	UrlImageViewCallback callback = new UrlImageViewCallback() {

		@Override
		public void onLoaded(ImageView imageView, Bitmap bitmap, String url, boolean loadedFromCache) {

			// The tag is the progress view that getView attached; any other tag leaves nothing to
			// hide.
			if (imageView.getTag() instanceof View) {
				((View) imageView.getTag()).setVisibility(View.GONE);
			}

		}
	};
}
