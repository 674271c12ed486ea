package co.quarevio.hometv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import co.quarevio.hometv.L10N;
import co.quarevio.hometv.R;
import co.quarevio.hometv.adapter.CoverTilesAdapter;
import co.quarevio.hometv.application.App;
import co.quarevio.hometv.application.Starter;
import co.quarevio.hometv.client.ScreenInfo;
import co.quarevio.hometv.davor.Categories;
import co.quarevio.hometv.epg.ChannelMap;
import co.quarevio.hometv.epg.DataRequester;
import co.quarevio.hometv.epg.EPGData;
import co.quarevio.hometv.epg.RecommendedChannelsHelper;
import co.quarevio.hometv.rest.xml.Channel;
import co.quarevio.hometv.utilities.UnitConverter;
import co.quarevio.hometv.utilities.Utilities;
import co.quarevio.hometv.widget.base.SelectorMenu;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import org.lucasr.twowayview.TwoWayView;

public class HomeActivity extends BaseActivity {

	/**
	 * Set in onCreate and cleared only by the same instance in onDestroy; getSelf returns null
	 * when no home screen exists.
	 */
	private static HomeActivity sInstance;
	private static String TAG = "HomeActivity";
	/**
	 * Static, so the loading overlay appears only for the first home screen created in the
	 * process, unless other code sets this back to true.
	 */
	public static boolean showLoading = true;

	private CoverTilesAdapter adapter;

	private TwoWayView mCoverTable;

	/**
	 * Refreshes the tiles only when the table has a CoverTilesAdapter attached; otherwise it does
	 * nothing.
	 */
	public void notifyDataSetChanged() {
		if (mCoverTable != null && mCoverTable.getAdapter() != null
				&& mCoverTable.getAdapter() instanceof CoverTilesAdapter) {
			((CoverTilesAdapter) mCoverTable.getAdapter())
					.notifyDataSetChanged();
		}
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		sInstance = this;
		super.onCreate(savedInstanceState);

		setContentView(R.layout.home);

		// Uses the language the profile updater stored under "app-lang", or "en" when none is
		// stored yet.
		L10N.selectLanguage(App.getStorage().readString("app-lang", "en"));

		final TextView menuTitle = (TextView) findViewById(R.id.menu_caption);
		if (menuTitle != null) {
			menuTitle.setText(L10N.getTarget("home/lbl_title", "Naslovnica"));
		}

		if (showLoading) {
			mOverlay = getLayoutInflater().inflate(R.layout.loader_animation,
					null);
			showOverlay(R.drawable.login_logo);

			// Cleared at once, so later recreations of this screen skip the overlay.
			showLoading = false;
		}

		setupActivitySelector((SelectorMenu) findViewById(R.id.main_menu));
		mCoverTable = (TwoWayView) findViewById(R.id.home_cover_table);
		mCoverTable.setOverScrollMode(TwoWayView.OVER_SCROLL_NEVER);

		mCoverTable.setItemMargin(UnitConverter.withContext(App.getContext())
				.dp2px(2));
		// preload category icons
		for (final Categories.Category category : Categories.categoriesMap.values()) {
			// Fetches each category icon into the image helper's cache with a two-day lifetime
			// before any view shows it.
			UrlImageViewHelper
					.loadUrlDrawable(this, category.getIcon(64), UrlImageViewHelper.CACHE_DURATION_TWO_DAYS);
		}
        
		if (EPGData.recommendedChannelsMap != null
				&& EPGData.recommendedChannelsMap.size() > 0
				&& EPGData.channelMap != null && EPGData.channelMap.size() > 0) {
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (mCoverTable.getAdapter() != null) {
			Log.d(TAG, "Not empty adapter");
		} else {
			Log.d(TAG, "Empty adapter");
		}

		// Tiles are sized for landscape: on a 720x1280 portrait screen, width and height are
		// swapped to give 1280x720.
		ScreenInfo screen = new ScreenInfo(getWindowManager().getDefaultDisplay());
		int width = screen.getWidth();
		int height = screen.getHeight();
		// use landscape dimensions
		if (width < height) {
			int tmp = height;
			height = width;
			width = tmp;
		}
		final int finalWidth = width;
		final int finalHeight = height;
		Log.d("HomeScreen", "width: " + width + ", height: " + height);

		if (EPGData.recommendedChannelsMap != null
				&& EPGData.recommendedChannelsMap.size() > 0
				&& EPGData.channelMap != null && EPGData.channelMap.size() > 0) {

			Log.d("Testing", "HomeActivity / Automatically start filling");

			final View errorOverlay = findViewById(R.id.error_overlay);
			// The tile area's height is the landscape height minus the top drawer size in pixels,
			// so the grid fits below the drawer.
			mCoverTable.setAdapter(adapter = new CoverTilesAdapter(
					HomeActivity.this, EPGData.recommendedChannelsMap, 2,
					finalWidth, finalHeight
							- getBaseContext().getResources()
									.getDimensionPixelSize(
											R.dimen.top_drawer_size)));
			errorOverlay.setVisibility(View.GONE);
			next();

		} else {

			// data download started here

			new android.os.Handler().post(new Runnable() {
				@Override
				public void run() {

					Log.d("HomeScreen",
							"started recommended channel list download");

					RecommendedChannelsHelper
							.getDataAsync(new DataRequester() {

								@Override
								public void onDataObtained(
										ChannelMap recommendedChannelsMap) {

									Log.d("HomeScreen",
											"obtained recommended channel list download");

									final View errorOverlay = findViewById(R.id.error_overlay);
									if (recommendedChannelsMap.size() > 0) {
										// Only a non-empty result is kept in the shared EPG data;
										// an empty one leaves the previous value in place.
										EPGData.recommendedChannelsMap = recommendedChannelsMap;
										mCoverTable
												.setAdapter(adapter = new CoverTilesAdapter(
														HomeActivity.this,
														EPGData.recommendedChannelsMap,
														3,
														finalWidth,
														finalHeight
																- getBaseContext()
																		.getResources()
																		.getDimensionPixelSize(
																				R.dimen.top_drawer_size)));
										errorOverlay.setVisibility(View.GONE);
										next();
									} else {

										Log.d("HomeScreen", "Home screen is empty");
										errorOverlay.setVisibility(View.VISIBLE);
										// no recommended channels: fall back to the first EPG channel as initial stream
										if (EPGData.channelMap != null
												&& EPGData.channelMap.size() > 0) {
											final Channel epgChannel = EPGData.channelMap
													.toArray()[0];
											if (epgChannel != null) {
												// The pattern "\\s*" removes every whitespace
												// character from the stream URL.
												final String streamUrl = epgChannel.streamUrl
														.replaceAll("\\s*", "");
												final long channelId = epgChannel.id;
												final String logoUrl = epgChannel.logoUrl
														+ "/tasks/thumbnail_h/height/"
														+ Utilities
																.getListLogoSize();
												final float channelAR = epgChannel
														.getAspectRatio();
												// The first EPG channel becomes the initial stream
												// only when the player has no stream URL yet, so an
												// earlier choice is kept.
												if (MainActivity
														.getStreamUrl() == null) {
													Log.i("HomeScreen",
															"Setting initial stream url ["
																	+ streamUrl
																	+ "]");
													MainActivity
															.setStreamUrl(
																	streamUrl,
																	channelId,
																	logoUrl,
																	channelAR);
												}
											}
										}
										// next runs even when the home screen is empty, so the
										// loading overlay is hidden either way.
										next();
									}
								}
							});
				}
			});

		}

	}

	private void next() {
		hideOverlay();
		
		final Intent intent = getIntent();
		if (intent != null) {
			// Push notifications are set up only when the launching intent carries this extra set
			// to true.
			if (intent.getBooleanExtra( "setup-push-notifications", false )) {
				Starter.setupPushNotifications(this);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		Log.d("Acitvity test:", "onDestroy");
		// A newer home screen may already have replaced sInstance, so only the instance that owns
		// it clears it.
		if (sInstance == this) {
			sInstance = null;
		}
		if (adapter != null) {
			adapter = null;
		}
		super.onDestroy();
	}

	public static HomeActivity getSelf() {
		return sInstance;
	}

}
