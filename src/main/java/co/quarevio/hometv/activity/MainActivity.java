/*
 * Plays a live TV channel full screen and surrounds the video with four edge drawers that swipes
 * and taps open and close: a channel list on the left, upcoming programmes on the right, a menu on
 * top and a two-step quick-look panel at the bottom. The current and previous channel (stream URL,
 * id, logo, aspect ratio) are kept in static fields, so they outlive any one instance and let
 * startPrevious switch back. Choosing a channel records it with setStreamUrl, shows the loading
 * overlay and calls openVideo, which prepares the stream asynchronously on the SurfaceView's
 * holder. DroidPlayerAdapter's callbacks then start playback through doPreparation, which briefly
 * shows the bottom drawer. A 25 s idle timer and onError both lead to a retry/cancel popup, and
 * lag reports lead to a rate-limited continue/cancel popup.
 */
package co.quarevio.hometv.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import co.quarevio.hometv.L10N;
import co.quarevio.hometv.R;
import co.quarevio.hometv.adapter.ProgrammesAdapter;
import co.quarevio.hometv.application.App;
import co.quarevio.hometv.client.ClientProperties;
import co.quarevio.hometv.client.Network;
import co.quarevio.hometv.client.ScreenInfo;
import co.quarevio.hometv.davor.Item;
import co.quarevio.hometv.davor.MyListAdapter;
import co.quarevio.hometv.davor.MyListItem;
import co.quarevio.hometv.davor.ProgressIndicator;
import co.quarevio.hometv.davor.ScrollingListView;
import co.quarevio.hometv.debug.ViewServer;
import co.quarevio.hometv.epg.EPGData;
import co.quarevio.hometv.epg.FiltersHelper;
import co.quarevio.hometv.epg.LoadCredits;
import co.quarevio.hometv.epg.LoadGenres;
import co.quarevio.hometv.model.ProgrammeItem;
import co.quarevio.hometv.player.DroidMediaPlayer;
import co.quarevio.hometv.player.ErrorDescription;
import co.quarevio.hometv.player.IMediaPlayer;
import co.quarevio.hometv.player.PlaybackError;
import co.quarevio.hometv.rest.xml.Channel;
import co.quarevio.hometv.utilities.Day;
import co.quarevio.hometv.utilities.ParentState;
import co.quarevio.hometv.utilities.SafeList;
import co.quarevio.hometv.utilities.Utilities;
import co.quarevio.hometv.widget.base.Drawer;
import co.quarevio.hometv.widget.base.IdleTimer;
import co.quarevio.hometv.widget.base.SelectorMenu;
import co.quarevio.hometv.widget.base.Shelf;
import co.quarevio.hometv.widget.base.TextField;
import co.quarevio.hometv.widget.base.TwoStepDrawer;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The interface is named with its full package so it reads apart from the inner DrawerManager
 * class below, which is only a drawer state listener.
 */
public class MainActivity extends TouchActivity implements co.quarevio.hometv.activity.DrawerManager,
		ClientProperties.PlayerActivity {

	public static final String TAG = "MobileTV";
	public static final String LOG_TAG = "MobileTV";

	/**
	 * Set true at the start of onCreate and false in onStop; onStart calls onCreate(null) while it
	 * is false, so the layout, drawers and playback are built again after the activity has been
	 * stopped.
	 */
	private static boolean created = false;
	/**
	 * The drawer that is currently open, or null when none is. The shared state listener in
	 * initDrawers sets it on open and clears it on close, and every swipe, tap and idle handler
	 * branches on it.
	 */
	private Drawer mActiveDrawer;
	private Drawer mLeftDrawer;
	private Drawer mTopDrawer;
	private Drawer mBottomDrawer;
	private Drawer mRightDrawer;
	private MenuDrawerListener mMenuManager;
	/**
	 * Pairs the bottom drawer with the programme shelf: openDrawer is the first step, openShelf
	 * expands to the second, and closeAll collapses both. hide and show take the whole pair off
	 * screen while another drawer is open.
	 */
	private TwoStepDrawer mBottomDrawerComposition;
	/**
	 * Hidden at the start of every openVideo, so each new attempt starts without the error layer.
	 */
	private View mVideoErrorOverlay;
	/**
	 * True while a yes/no popup from errorOccured or from a lag report is on screen. While set,
	 * doPreparation does not start playback, errorOccured shows no second popup and lag reports
	 * are ignored; each popup button clears it.
	 */
	private boolean errorShown = false;

	/**
	 * True after enlargeVideoSize and false after resetVideoSize; onVideoSizeChanged skips
	 * resizeVideoSize while it is true, so a new stream size does not undo the enlarged view.
	 */
	private boolean isFullscreen = false;
	private ScrollingListView mChannelList;
	/**
	 * A copy of the last ACTION_DOWN on the channel list overlay, replayed to the list once a
	 * horizontal drag is detected.
	 */
	private MotionEvent touched;

	private float firstX;
	private float firstY;
	private boolean swiping;
	private MyListAdapter mChannelListAdapter;

	/**
	 * Adapter position of the playing channel in the channel list, header rows from fromTop
	 * included. The left drawer listener scrolls the list back to it on every open and close.
	 */
	private int channelPosition;
	/**
	 * mProgramme, mCredits and progress are set together by initQuickLookD and read by
	 * fillCredits; removeProgress and showProgress are static and can reach progress only because
	 * it is static too.
	 */
	private static ProgrammeItem mProgramme;
	private static LinearLayout mCredits;
	private static View progress;
	/**
	 * fillCredits builds the credit views only while emptyCredits is false and filledCredits is
	 * false. initQuickLookD resets both to true and false for each new programme. Both are public,
	 * so code outside this class can change them.
	 */
	public static boolean emptyCredits = true;
	public static boolean filledCredits = false;
	/**
	 * Each value has a matching Old field. The Old fields change only in setStreamUrl, when a
	 * different URL replaces a non-null one, and onCreate resets them, so a new activity starts
	 * with no previous channel.
	 */
	private static long mChannelId;
	private static long mChannelIdOld;
	private static String sStreamUrl;
	private static String sStreamUrlOld;
	private static String mLogoUrl;
	private static String mLogoUrlOld;
	private static float mChannelAspectRatio;
	private static float mChannelAspectRatioOld;
	/**
	 * Receives a copy of the surface view's layout params each time enlargeVideoSize changes the
	 * margins, and is set back to null whenever a channel is recorded.
	 */
	private static ViewGroup.MarginLayoutParams origVideoMargins;

	/**
	 * Restarts the shared drawer idle timer on each drag so an open drawer does not close while
	 * the user scrolls the credits. Returning false leaves the touch to the view, so the scroll
	 * still happens.
	 */
	private View.OnTouchListener scrollListener = new View.OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				Drawer.restartTimer();
				break;
			default:
				break;
			}
			return false;
		}
	};

	/** Reports a playback error if the stream does not start in time. */
	private IdleTimer sIdleTimer = IdleTimer.notifyAfter(25000L).setAction(
			new Runnable() {

				@Override
				public void run() {
					// Passes no code, so errorOccured logs nothing and goes straight to the popup.
					// openVideo and the channel-list onSuccess restart the timer; doPreparation,
					// BUFFERING_END, errorOccured and onStop stop it.
					errorOccured();
				}
			});

	/**
	 * The current channel moves into the Old fields only when a current URL exists and the new one
	 * differs. Example: choosing A then B gives Old = A; choosing B again keeps Old = A; the first
	 * call ever, with sStreamUrl null, leaves Old as it is. Returns the URL just stored.
	 */
	public static String setStreamUrl(final String streamUrl,
			final long channelId, final String logoUrl,
			final float channelAspectRatio) {
		if (sStreamUrl != null && !sStreamUrl.equals(streamUrl)) {
			sStreamUrlOld = sStreamUrl;
			mLogoUrlOld = mLogoUrl;
			mChannelIdOld = mChannelId;
			mChannelAspectRatioOld = mChannelAspectRatio;
		}
		Log.d("THUMB DEBUG", "" + logoUrl);
		origVideoMargins = null;
		mLogoUrl = logoUrl;
		mChannelId = channelId;
		mChannelAspectRatio = channelAspectRatio;
		sStreamUrl = streamUrl;
		return sStreamUrl;
	}

	/**
	 * Plays the saved previous channel if there is one that differs from the current one and is
	 * not empty, otherwise opens HomeActivity. Because startStream records the current channel as
	 * Old before switching, repeated calls toggle: playing B with Old A switches to A and makes B
	 * the new Old.
	 */
	public void startPrevious() {
		if (sStreamUrlOld != null && !sStreamUrl.equals(sStreamUrlOld)
				&& !"".equals(sStreamUrlOld)) {
			startStream(sStreamUrlOld, mChannelIdOld,
					mLogoUrlOld, mChannelAspectRatioOld);
		} else {
			startActivity(new Intent(App.getContext(), HomeActivity.class));
		}
	}

	public static String getStreamUrl() {
		return sStreamUrl;
	}

	public static long getChannelId() {
		return mChannelId;
	}

	public static String getChannelLogo() {
		return mLogoUrl;
	}

	/**
	 * Same steps as a channel-list selection, but with no PIN check and no change to
	 * channelPosition: record the channel, show the overlay with its logo, open the stream, then
	 * refill the bottom quick look and the right drawer's programme list.
	 */
	public void startStream(final String streamUrl, final long channelId,
			final String logoUrl, final float channelAspectRatio) {
		setStreamUrl(streamUrl, channelId, logoUrl, channelAspectRatio);
		showOverlay(logoUrl);
		checkSubscription();
		initQuickLook(getChannelId(), 10);
		initProgrammesListForChannel(channelId);
	}

	/**
	 * Filled on the first enlargeVideoSize call with the surface view's own layout params object,
	 * so setMargins on it changes the live layout directly.
	 */
	private ViewGroup.MarginLayoutParams surfaceParamas;
	private final Func func = new Func();

	/**
	 * ViewServer registration in onCreate and focus tracking in onResume happen only when this is
	 * true.
	 */
	private boolean useHierarchyViewer = false;

	/** Our local representation of the IMediaPlayer */
	public IMediaPlayer mMediaPlayer = null;
	/**
	 * A new adapter is made on every openVideo, so its lag-warning time starts again from zero for
	 * each stream. reOpenVideo and openVideo call its isPlaying, which returns true
	 * unconditionally, so their checks rest on mMediaPlayer.isPlaying() alone.
	 */
	private DroidPlayerAdapter mpAdapter;

	/**
	 * Name of the selected IMediaPlayer, returned by getPlayer().
	 */
	private String mSelectedMediaPlayer = "mMediaPlayer";

	/** This SurfaceView is the display frame for the media. */
	private SurfaceView mSurfaceView = null;

	/**
	 * Set when the surface is created and nulled when it is destroyed; openVideo passes whatever
	 * it holds to setDisplay.
	 */
	private SurfaceHolder mSurfaceHolder = null;

	private FrameLayout mVideoFrame = null;

	/**
	 * Boxed so that null means no size has been reported yet; resizeVideoSize does nothing while
	 * either is null or zero, and it overwrites Width with a value derived from Height.
	 */
	private Integer Width;
	private Integer Height;

	private DrawerManager drawerOpener = new DrawerManager();

	/**
	 * Chains one drawer closing into another opening. setNextDrawer records the target and
	 * closeActive closes the open drawer; when any drawer then reports onClosed, the recorded one
	 * opens and the record is cleared. With no drawer open, closeActive does nothing and the
	 * target waits for the next close.
	 */
	class DrawerManager extends Drawer.StateListener {
		private Drawer nextDrawer;

		private DrawerManager setNextDrawer(final Drawer d) {
			nextDrawer = d;
			return this;
		}

		private void closeActive() {
			if (mActiveDrawer != null)
				mActiveDrawer.close();
		}

		@Override
		public void onClosed(final Drawer d) {
			if (nextDrawer != null) {
				nextDrawer.open();
				nextDrawer = null;
			}
		}
	}

	@Override
	public void setActiveDrawer(final Drawer d) {
		mActiveDrawer = d;
	}

	@Override
	public Drawer getActiveDrawer() {
		return mActiveDrawer;
	}

	@Override
	public void closeActiveDrawer() {
		// The bottom drawer closes through its composition so the expanded shelf step closes with
		// it. mActiveDrawer must be non-null here; onTap reaches this only in that case.
		if (mActiveDrawer == mBottomDrawer)
			mBottomDrawerComposition.closeAll();
		else
			mActiveDrawer.close();
	}

	@Override
	public String getPlayer() {
		return mSelectedMediaPlayer;
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public void onLongPress() {
	}

	@Override
	public boolean onMenuKeyPressed() {
		// Returns true, consuming the key, only while the menu listener exists, that is after
		// initDrawers and before onDestroy.
		if (mMenuManager != null) {
			mMenuManager.postToggle();
			return true;
		}
		return false;
	}

	@Override
	public boolean onSwipeRight() {
		// With nothing open, the left drawer opens; an open right drawer closes; an open left
		// drawer stays; an open top or bottom drawer closes first and the left one opens from
		// drawerOpener's onClosed.
		if (mActiveDrawer == null)
			mLeftDrawer.open();
		else if (mRightDrawer == mActiveDrawer)
			mRightDrawer.close();
		else if (mActiveDrawer != mLeftDrawer)
			drawerOpener.setNextDrawer(mLeftDrawer).closeActive();

		return true;
	}

	@Override
	public boolean onSwipeLeft() {
		// Mirror of onSwipeRight: nothing open opens the right drawer, an open left drawer closes,
		// and top or bottom is replaced by the right drawer through drawerOpener.
		if (mActiveDrawer == null)
			mRightDrawer.open();
		else if (mLeftDrawer == mActiveDrawer)
			mLeftDrawer.close();
		else if (mActiveDrawer != mRightDrawer)
			drawerOpener.setNextDrawer(mRightDrawer).closeActive();

		return true;
	}

	@Override
	public boolean onSwipeUp() {
		// The bottom panel opens in two steps: the first swipe opens the drawer, and a second one
		// expands the shelf only once the drawer reports State.OPEN, so a swipe during its
		// animation does nothing. An open top drawer closes; left or right is replaced by the
		// bottom one.
		if (mActiveDrawer == null)
			mBottomDrawerComposition.openDrawer();
		else if (mBottomDrawer == mActiveDrawer) {
			if (mBottomDrawer.getState() == Drawer.State.OPEN)
				mBottomDrawerComposition.openShelf();
		} else if (mTopDrawer == mActiveDrawer)
			mTopDrawer.close();
		else if (mActiveDrawer != mBottomDrawer)
			drawerOpener.setNextDrawer(mBottomDrawer).closeActive();

		return true;
	}

	@Override
	public boolean onSwipeDown() {
		// An open bottom panel collapses both steps; left or right is replaced by the top drawer;
		// an open top drawer stays.
		if (mActiveDrawer == null)
			mTopDrawer.open();
		else if (mBottomDrawer == mActiveDrawer)
			mBottomDrawerComposition.closeAll();
		else if (mActiveDrawer != mTopDrawer)
			drawerOpener.setNextDrawer(mTopDrawer).closeActive();

		return true;
	}

	@Override
	public boolean onTap() {
		// A tap opens the first bottom step when nothing is open and closes the open drawer
		// otherwise. A NullPointerException from these calls is printed and ignored, and the tap
		// is still reported as handled.
		try {
			if (mActiveDrawer == null)
				mBottomDrawerComposition.openDrawer();
			else
				closeActiveDrawer();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		return true;
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Set before anything else so that onStart, which follows onCreate, does not run onCreate
		// a second time.
		created = true;
		super.onCreate(savedInstanceState);
		Log.d(TAG, "Opening player with streamUrl = " + sStreamUrl);

		// FLAG_SECURE marks the window content as secure, so Android keeps it out of screenshots
		// and off non-secure displays.
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_SECURE,
				WindowManager.LayoutParams.FLAG_SECURE);

		// Clears the previous channel so startPrevious goes to HomeActivity until the user
		// switches channel inside this activity.
		sStreamUrlOld = null;
		mLogoUrlOld = null;
		mChannelIdOld = -1;
		mChannelAspectRatioOld = -1;

		Log.i(TAG, "Hidding system bar...");
		// Low-profile mode dims the system bars without removing them.
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LOW_PROFILE);

		setContentView(R.layout.video);

		TextView tv = (TextView) findViewById(R.id.menu_caption);
		if (tv != null) {
			tv.setText(L10N.getTarget("video/lbl_title", "Kanali"));
		}

		mVideoErrorOverlay = findViewById(R.id.error_overlay);

		if (mOverlay == null) {
			mOverlay = getLayoutInflater().inflate(R.layout.loader_animation,
					null);
		}

		showOverlay(mLogoUrl);

		// The channel list and drawers are set up before the programme list and quick look, which
		// look up views inside the right drawer and the bottom shelf.
		initChannelList();
		initDrawers();

		initProgrammesListForChannel(getChannelId());
		initQuickLook(getChannelId(), 10);

		SelectorMenu menu = (SelectorMenu) mTopDrawer
				.findViewById(R.id.main_menu);

		setupScaling(menu.findViewById(R.id.menu_scale_btn));
		setupActivitySelector(menu);

		func.determineSQLiteVersion();

		// Get the device's properties (media player used, version, etc.)
		ClientProperties clientProp = ClientProperties.obtain(this);

		Log.d(TAG, clientProp.getMediaPlayerSignature());
		Log.d(TAG, clientProp.getMediaPlayerVersion());
		Log.d(TAG, clientProp.getScreenInfo().toString());
		Log.d(TAG, String.valueOf(clientProp.getScreenInfo().getDensity()));
		Log.d(TAG, String.valueOf(clientProp.getScreenInfo().getDPI()));
		clientProp.getDeviceInfo();

		// After this, getPlayer() returns the new name; a second ClientProperties is obtained and
		// its player signature and version are logged again.
		mSelectedMediaPlayer = "mMediaPlayer2";

		clientProp = ClientProperties.obtain(this);

		Log.d(TAG, clientProp.getMediaPlayerSignature());
		Log.d(TAG, clientProp.getMediaPlayerVersion());

		// Playback on mobile data is off unless the stored flag is set. On mobile data it starts
		// only when allowed, otherwise a popup appears whose close runs performActionBack. With no
		// connection the same kind of popup appears; every other status starts playback.
		boolean isMobileDataAllowed = App.getStorage().readBoolean("data3g",
				false);
		Network.ConnectionStatus status = Network.getConnectionStatus(this);
		if (status.equals(Network.ConnectionStatus.MOBILE_DATA_CONNECTION)) {
			if (isMobileDataAllowed) {
				startPlayback();
			} else {
				showError(
						L10N.getTarget("messages/lbl_popup_error_title",
								"Upozorenje"),
						L10N.getTarget(
								"messages/lbl_popup_3g_disabled",
								"Reprodukcija prilikom korištenja podatkovnog prometa nije dozvoljena. Ukoliko želite omogućiti istu možete to učiniti u postavkama."),
						new BaseActivity.ErrorPopupCallback() {

							@Override
							public void onClose() {
								performActionBack();
							}
						});
			}
		} else if (status.equals(Network.ConnectionStatus.NO_CONNECTION)) {
			showError(
					L10N.getTarget("messages/lbl_popup_error_title",
							"Upozorenje"),
					L10N.getTarget(
							"messages/lbl_error_no_internet_connection",
							"Nema aktivne veze prema internetu. Molimo provjerite internet postavke i pokušajte ponovno."),
					new BaseActivity.ErrorPopupCallback() {

						@Override
						public void onClose() {
							performActionBack();
						}
					});
		} else {
			startPlayback();
		}

		// The network listener is registered only when mobile data is not allowed. A switch to
		// mobile data pauses a playing stream and shows the same popup; other status changes are
		// only logged.
		if (!isMobileDataAllowed) {
			Network.setConnectionStatusListener(this,
					new Network.ConnectionStatusListener() {

						public void onStatusChanged(
								Network.ConnectionStatus oldConnectionStatus,
								Network.ConnectionStatus newConnectionStatus,
								String extraInfo) {
							Log.i(TAG, "Network status changed from ["
									+ oldConnectionStatus + "] to ["
									+ newConnectionStatus
									+ "], extraInfo = " + extraInfo);

							if (newConnectionStatus
									.equals(Network.ConnectionStatus.MOBILE_DATA_CONNECTION)) {
								if (mMediaPlayer != null
										&& mMediaPlayer.isPlaying()) {
									mMediaPlayer.pause();
								}
								showError(
										L10N.getTarget(
												"messages/lbl_popup_error_title",
												"Upozorenje"),
										L10N.getTarget(
												"messages/lbl_popup_3g_disabled",
												"Reprodukcija prilikom korištenja podatkovnog prometa nije dozvoljena. Ukoliko želite omogućiti istu možete to učiniti u postavkama."),
										new BaseActivity.ErrorPopupCallback() {

											@Override
											public void onClose() {
												performActionBack();
											}
										});
							}
						}
					});
		}

		if (useHierarchyViewer) {
			ViewServer.get(this).addWindow(this);
		}

		// screenWidth and screenHeight are used by enlargeVideoSize; resizeVideoSize reads
		// screenInfo again for its own values.
		screenInfo = new ScreenInfo(getWindowManager().getDefaultDisplay());

		screenWidth = screenInfo.getWidth();
		screenHeight = screenInfo.getHeight();
	}

	/**
	 * Fills the right drawer with upcoming programmes: today's entries that start at or after now,
	 * then early entries of tomorrow. Entries of a hidden channel or hidden programmes are left
	 * out. It returns early, keeping the previous adapter, when there is no EPG map, the channel
	 * is unknown, or today's last entry cannot be read.
	 */
	private void initProgrammesListForChannel(final long channelId) {
		if (mRightDrawer == null) {
			mRightDrawer = (Drawer) findViewById(R.id.right_drawer);
		}

		ListView list = (ListView) mRightDrawer.findViewById(R.id.next_programmes);

		Day today = Utilities.getTodaysDay();
		Day tomorrow = today.getNextDay();

		if (EPGData.channelMap == null) {
			return;
		}

		Channel ch = EPGData.channelMap.get(channelId);

		if (ch == null) {
			return;
		}
		LinkedHashMap<Day, SafeList<ProgrammeItem>> programmesMap = ch.programmesMap;
		SafeList<ProgrammeItem> todayProgrammes = programmesMap.get(today);
		SafeList<ProgrammeItem> tomorrowProgrammes = programmesMap
				.get(tomorrow);

		SafeList<ProgrammeItem> programmes = new SafeList<>();
		// Programme start and stop times are compared in seconds, so the millisecond clock is
		// divided by 1000.
		long currentTime = System.currentTimeMillis() / 1000;

		// Only programmes starting at or after now pass, so the programme currently on air is not
		// in this list.
		for (ProgrammeItem prog : todayProgrammes) {
			if (prog.getParentState() != ParentState.HIDDEN
					&& ch.getParentState() != ParentState.HIDDEN
					&& prog.start >= currentTime) {
				programmes.add(prog);
			}
		}

		// Its stop time becomes the lower bound for tomorrow's entries.
		ProgrammeItem lastProg = todayProgrammes.safeGet(todayProgrammes
				.size() - 1);
		if (lastProg == null) {
			return;
		}

		// The hour of the channel's first programme from Utilities, or else of the first listed
		// entry, is the upper bound on tomorrow's hours below.
		ProgrammeItem firstItem = Utilities
				.getFirstProgrammeItem(EPGData.channelMap.get(channelId).todayProgrammes);

		if (firstItem == null && (firstItem = programmes.get(0)) == null) {
			return;
		}
		int firstItemHour = Integer.parseInt(Utilities.getLocalTime(
				firstItem.start, "HH:mm").split(":")[0]);

		for (ProgrammeItem prog : tomorrowProgrammes) {
			// Tomorrow's entries that start before today's last one ends are skipped, so a
			// programme running across midnight is not listed twice.
			if (prog.start < lastProg.stop
					|| prog.getParentState() == ParentState.HIDDEN
					|| ch.getParentState() == ParentState.HIDDEN) {
				continue;
			}

			String[] time = Utilities.getLocalTime(prog.start, "HH:mm").split(
					":");
			int hour = Integer.parseInt(time[0]);
			int min = Integer.parseInt(time[1]);

			// Tomorrow's programmes are listed up to 06:00 at most
			if (hour <= firstItemHour
					&& ((hour != 6 || min <= 0) && hour <= 6)) {
				programmes.add(prog);
			} else {
				break;
			}
		}

		// The adapter is replaced on every successful call, so the list reflects only the latest
		// channel.
		list.setAdapter(new ProgrammesAdapter(this, programmes));
	}

	/**
	 * The scaling button is hidden when forceFullscreen is stored, otherwise it toggles its
	 * selected state. toggleSelected returns the state before the toggle: an unselected button
	 * becomes selected and enlarges the video, a selected one becomes unselected and resets it.
	 */
	private void setupScaling(final View scaleBtn) {
		if (scaleBtn != null) {
			if (App.getStorage().readBoolean("forceFullscreen", false)) {
				scaleBtn.setVisibility(View.GONE);
			} else {
				scaleBtn.setVisibility(View.VISIBLE);
				scaleBtn.setOnClickListener(new View.OnClickListener() {

					private boolean toggleSelected(final View v) {
						boolean oldState = v.isSelected();
						v.setSelected(!oldState);
						return oldState;
					}

					public void onClick(final View v) {
						if (toggleSelected(v)) {
							resetVideoSize();
						} else {
							enlargeVideoSize();
						}
					}
				});
			}
		}
	}

	/**
	 * Adds a new SurfaceView to the video frame on every call. Playback does not begin here; it
	 * starts from surfaceCreated, so the player is opened only once a surface exists to draw on.
	 */
	private void startPlayback() {
		mVideoFrame = (FrameLayout) findViewById(R.id.video_frame);

		mSurfaceView = new SurfaceView(this);
		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder.addCallback(mSurfaceHolderCallback);
		mVideoFrame.addView(mSurfaceView);
	}

	SurfaceHolder.Callback mSurfaceHolderCallback = new SurfaceHolder.Callback() {

		// The player is released with the surface it drew on; the next surfaceCreated opens a new
		// one through openVideo.
		public void surfaceDestroyed(final SurfaceHolder holder) {
			mSurfaceHolder = null;

			if (mMediaPlayer != null) {
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		}

		public void surfaceCreated(final SurfaceHolder holder) {
			mSurfaceHolder = holder;
			Log.i(TAG, "Video surface created...");

			checkSubscription();
		}

		public void surfaceChanged(final SurfaceHolder holder,
				final int format, final int width, final int height) {
		}
	};

	/**
	 * The only step here is openVideo; every channel switch and surface creation comes through
	 * this method.
	 */
	private void checkSubscription() {
		openVideo();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Cleared so that the next onPrepared is allowed to start playback again.
		stopped = false;

		// onStop clears created, so a restart runs onCreate again with no saved state, rebuilding
		// the layout, drawers and surface.
		if (!created) {
			onCreate(null);
		}
	}

	/**
	 * Reloads the channel list items. Whenever the Item delivers data, the observer sets
	 * channelPosition to the playing channel's index plus the list's fromTop offset.
	 */
	public void refreshAdapter() {
		Item myList = new Item(getApplicationContext(),
				new Item.DataObserver() {

					@Override
					public void onDataObtained(Object data) {
						ArrayList<MyListItem> items = (ArrayList<MyListItem>) data;
						for (MyListItem item : items) {
							if (item.channelId == getChannelId()) {
								channelPosition = items.indexOf(item)
										+ mChannelList.fromTop();
							}
						}
					}
				});
		mChannelListAdapter.refreshItems(myList.getItems());
		mChannelList.requestLayout();
	}

	public void initChannelList() {
		mChannelList = (ScrollingListView) findViewById(R.id.lista);
		Item myList = new Item(getApplicationContext(),
				new Item.DataObserver() {

					@Override
					public void onDataObtained(Object data) {
						ArrayList<MyListItem> items = (ArrayList<MyListItem>) data;
						for (MyListItem item : items) {
							if (item.channelId == getChannelId()) {
								channelPosition = items.indexOf(item)
										+ mChannelList.fromTop();
							}
						}
					}
				});

		// Adapter
		final ArrayList<MyListItem> items = myList.getItems();
		mChannelListAdapter = new MyListAdapter(this, items);
		mChannelList.setAdapter(mChannelListAdapter);

		// Tells a horizontal drag from a tap. Once the finger moves more than 5 px from its down
		// position along x, the saved ACTION_DOWN is replayed before the move, so the list
		// receives a complete gesture; later moves and the final up go straight to the list. An up
		// with no drag counts as a tap on the current item.
		mChannelList.setOverlayTouchHandler(new View.OnTouchListener() {

			public boolean onTouch(final View v, final MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// MotionEvent.obtain makes a copy, since the framework may recycle the
					// original event after dispatch.
					touched = MotionEvent.obtain(event);
					firstX = event.getX();
					break;

				case MotionEvent.ACTION_MOVE:
					if (swiping) {
						mChannelList.onTouchEvent(event);
					} else if (Math.abs(event.getX() - firstX) > 5) {
						swiping = true;
						mChannelList.onTouchEvent(touched);
						mChannelList.onTouchEvent(event);
					}
					break;

				case MotionEvent.ACTION_UP:
					if (swiping) {
						swiping = false;
						mChannelList.onTouchEvent(event);
						break;
					}

					// The pressed look is cleared after 10 ms through a Handler, giving a short
					// visible flash.
					v.setPressed(true);

					MainActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							final Handler handler = new Handler();

							handler.postDelayed(new Runnable() {
								public void run() {
									v.setPressed(false);
								}
							}, 10);
						}

					});

					// The tapped channel is the item at the list's current program index.
					final MyListItem listItem = items.get(mChannelList
							.getCurrentProgram());

					// Choosing the channel already playing does nothing beyond the log. For
					// another channel enterPin is given the item's ratings, and the switch happens
					// only in onSuccess; when enterPin returns false the logo overlay is shown at
					// once. onFailure removes the overlay again.
					if (getChannelId() != listItem.channelId
							&& !enterPin(
									5,
									listItem.rating,
									listItem.channelRating,
									new BaseActivity.PopupCallback() {
										public void onSuccess() {
											// Stored as an adapter position, header rows included,
											// to match what the left drawer scrolls to.
											channelPosition = mChannelList
													.getCurrentProgram()
													+ mChannelList.fromTop();
											setStreamUrl(
													listItem.streamUrl,
													listItem.channelId,
													listItem.icon,
													listItem.aspectRatio);
											showOverlay(listItem.icon);
											checkSubscription();
											initQuickLook(getChannelId(), 10);
											initProgrammesListForChannel(listItem.channelId);
										};

										public void onFailure() {
											removeOverlay();
										};
									}))
						showOverlay(listItem.icon);

					Log.d("scroll", "item is clicked");
					break;
				}
				return true;
			}
		});

		mChannelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(final AdapterView<?> parent,
					final View view, final int position, final long id) {
				// position counts the header rows reported by fromTop, so subtracting them gives
				// the index in items. Example: fromTop 2 and position 5 gives item 3; clicks on
				// header or trailing rows fall outside 0..size-1 and are ignored.
				int itemIndex = position - mChannelList.fromTop();
				if (itemIndex < 0
						|| itemIndex >= items.size()) {
					return;
				}
				final MyListItem listItem = items.get(itemIndex);

				mChannelList.scrollToProgram(position);

				if (getChannelId() != listItem.channelId
						&& !enterPin(5, listItem.rating,
								listItem.channelRating, new BaseActivity.PopupCallback() {
									public void onSuccess() {

										// Restarts the 25 s window here as well as in openVideo,
										// which checkSubscription reaches below.
										sIdleTimer.restart();

										channelPosition = position;
										setStreamUrl(listItem.streamUrl,
												listItem.channelId,
												listItem.icon,
												listItem.aspectRatio);
										showOverlay(listItem.icon);
										checkSubscription();
										initQuickLook(getChannelId(), 10);
										initProgrammesListForChannel(listItem.channelId);
									};

									public void onFailure() {
										removeOverlay();
									};
								}))
					showOverlay(listItem.icon);
			}
		});

	}

	/**
	 * Looks up the four drawers, wires their listeners and idle handling, and stacks them above
	 * the video. All four must exist in the layout, since they are used without null checks here
	 * and in onDestroy.
	 */
	private void initDrawers() {
		mLeftDrawer = (Drawer) findViewById(R.id.left_drawer);
		mTopDrawer = (Drawer) findViewById(R.id.top_drawer);
		mRightDrawer = (Drawer) findViewById(R.id.right_drawer);
		ListView upcomingProgrammes = (ListView) mRightDrawer
				.findViewById(R.id.next_programmes);
		// Scrolling the upcoming list restarts the drawer idle timer, so the right drawer stays
		// open while in use.
		upcomingProgrammes.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(final AbsListView view,
					final int scrollState) {
				Drawer.restartTimer();
			}

			public void onScroll(final AbsListView view,
					final int firstVisibleItem, final int visibleItemCount,
					final int totalItemCount) {
			}
		});

		// Keeps the channel list scrolled to the playing channel at every open, opened and closed
		// event of the left drawer.
		mLeftDrawer.addStateListener(new Drawer.StateListener() {

			@Override
			public void onOpen(final Drawer d) {
				mChannelList.scrollToProgram(channelPosition);
			}

			@Override
			public void onOpened(final Drawer d) {
				mChannelList.scrollToProgram(channelPosition);
			}

			@Override
			public void onClosed(final Drawer d) {
				mChannelList.scrollToProgram(channelPosition);
			}
		});

		mBottomDrawer = (Drawer) findViewById(R.id.bottom_drawer);
		Shelf parentShelf = (Shelf) findViewById(R.id.programmes_listing);
		mBottomDrawerComposition = TwoStepDrawer.generateFrom(mBottomDrawer,
				parentShelf);

		// Shared by all four drawers: it keeps mActiveDrawer in step and hides the bottom panel
		// while another drawer is open. On any close it clears mActiveDrawer, collapses both
		// bottom steps and shows the panel again.
		Drawer.StateListener stateListener = new Drawer.StateListener() {

			@Override
			public void onOpen(final Drawer d) {
				if (d != mBottomDrawer) {
					mBottomDrawerComposition.hide();
				}

				setActiveDrawer(d);

				Log.d(TAG, "mActiveDrawer = " + d.toString() + " ==> "
						+ d.getTagStr() + " opened");
			}

			@Override
			public void onClosed(final Drawer d) {
				if (d != mBottomDrawer) {
					mBottomDrawerComposition.show();
				}

				setActiveDrawer(null);
				mBottomDrawerComposition.closeAll();

				Log.d(TAG, "mActiveDrawer = null ==> all drawers closed");
			}
		};

		mLeftDrawer.addStateListener(stateListener);
		mTopDrawer.addStateListener(stateListener);
		mBottomDrawer.addStateListener(stateListener);
		mRightDrawer.addStateListener(stateListener);
		mLeftDrawer.addStateListener(drawerOpener);
		mTopDrawer.addStateListener(drawerOpener);
		mBottomDrawer.addStateListener(drawerOpener);
		mRightDrawer.addStateListener(drawerOpener);

		// The idle callback is static on Drawer: after its idle period it closes whatever drawer
		// is open, the bottom one through closeAll.
		Drawer.setOnIdleCallback(new Drawer.IdleCallback() {

			@Override
			public void onIdle() {
				Log.v(TAG, "Drawer idle period elapsed...");

				if (mActiveDrawer != null) {
					if (mActiveDrawer == mBottomDrawer) {
						mBottomDrawerComposition.closeAll();
					} else {
						mActiveDrawer.close();
					}
				}
			}
		});

		// The menu listener is told of all four drawers' state changes, and onMenuKeyPressed
		// toggles the top drawer through it.
		mMenuManager = new MenuDrawerListener(this, mTopDrawer);
		mLeftDrawer.addStateListener(mMenuManager);
		mTopDrawer.addStateListener(mMenuManager);
		mBottomDrawer.addStateListener(mMenuManager);
		mRightDrawer.addStateListener(mMenuManager);

		// Each bringToFront raises its view to the top of its parent's z-order, so the drawer
		// raised last, the right one, ends on top of the others.
		mLeftDrawer.bringToFront();
		mTopDrawer.bringToFront();
		mBottomDrawer.bringToFront();
		mRightDrawer.bringToFront();

		// Switching the overlay to GONE and back to VISIBLE forces it to be laid out and drawn
		// again; it stays visible.
		if (mOverlay != null) {
			mOverlay.invalidate();
			mOverlay.setVisibility(View.GONE);
			mOverlay.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Present quick look information about the current programme of the
	 * given channel.
	 */
	public void initQuickLook(long channelId, long withProgrammeCount) {
		class ProgrammeRow {
			private LinearLayout mLayout;
			private TextField mTime;
			private TextField mTitle;
			private TextField mDuration;

			public ProgrammeRow(final LinearLayout layout) {
				mLayout = layout;
				mTime = (TextField) layout.getChildAt(0);
				mTitle = (TextField) layout.getChildAt(1);
				mDuration = (TextField) layout.getChildAt(2);
			}

			/**
			 * Set the start time of the programme.
			 * 
			 * @param time
			 *            Time to be presented.
			 */
			public void setTime(final long time) {
				if (time == 0) {
					mTime.setText("");
				} else {
					mTime.setText(Utilities.getLocalTime(time, "HH:mm"));
				}
			}

			/**
			 * Set the title of the programme.
			 * 
			 * @param title
			 *            Title of programme to be presented.
			 */
			public void setTitle(final String title) {
				mTitle.setText(title);
			}

			/**
			 * Set the duration of the programme.
			 * 
			 * @param duration
			 *            Duration of programme.
			 */
			public void setDuration(final int duration) {
				if (duration == 0) {
					mDuration.setText("");
				} else {
					mDuration.setText(duration + "'");
				}
			}

			/**
			 * @return The containing layout.
			 */
			public LinearLayout getView() {
				return mLayout;
			}
		}

		initQuickLookD(channelId);
	}

	/**
	 * Builds up to three credit sections, writers, directors and actors, each a label and a white
	 * list, 14 dip. It runs once per programme: it needs emptyCredits false, filledCredits false
	 * and both mCredits and mProgramme set, and sets filledCredits so later calls do nothing until
	 * initQuickLookD resets it. An absent or empty list adds no section.
	 */
	public void fillCredits() {
		if (!emptyCredits) {
			if (mCredits != null) {
				if (mProgramme != null && !filledCredits) {
					// The loading indicator is hidden before the old views are removed and the new
					// ones added.
					removeProgress();
					filledCredits = true;
					emptyCredits = false;
					mCredits.removeAllViews();

					if (mProgramme.writers != null
							&& mProgramme.writers.size() > 0) {
						TextView tvw = new TextView(getBaseContext());
						tvw.setText(L10N.getTarget("video/lbl_writer",
								"Scenarist"));
						tvw.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

						TextView creditsListw = new TextView(getBaseContext());
						creditsListw.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

						// The counter keeps a newline off the first name: ["A", "B", "C"] becomes
						// "A\nB\nC". The same joining is repeated for directors and actors.
						String credits = "";
						int i = 0;
						for (String listItem : mProgramme.writers) {
							if (i == 0) {
								credits += listItem;
							} else {
								credits += "\n" + listItem;
							}

							i++;
						}
						creditsListw.setText(credits);
						creditsListw.setTextColor(getBaseContext()
								.getResources().getColor(R.color.white));

						mCredits.addView(tvw);
						mCredits.addView(creditsListw);
					}

					if (mProgramme.directors != null
							&& mProgramme.directors.size() > 0) {
						TextView tvd = new TextView(getBaseContext());
						tvd.setText(L10N.getTarget("video/lbl_director",
								"Redatelj"));
						tvd.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

						TextView creditsListd = new TextView(getBaseContext());
						creditsListd.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

						String credits = "";
						int i = 0;
						for (String listItem : mProgramme.directors) {
							if (i == 0) {
								credits += listItem;
							} else {
								credits += "\n" + listItem;
							}

							i++;
						}
						creditsListd.setText(credits);
						creditsListd.setTextColor(getBaseContext()
								.getResources().getColor(R.color.white));

						mCredits.addView(tvd);
						mCredits.addView(creditsListd);
					}

					if (mProgramme.actors != null
							&& mProgramme.actors.size() > 0) {
						TextView tva = new TextView(getBaseContext());
						tva.setText(L10N.getTarget("video/lbl_actors", "Glumci"));
						tva.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

						TextView creditsLista = new TextView(getBaseContext());
						creditsLista.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

						String credits = "";
						int i = 0;
						for (String listItem : mProgramme.actors) {
							if (i == 0) {
								credits += listItem;
							} else {
								credits += "\n" + listItem;
							}

							i++;
						}
						creditsLista.setText(credits);
						creditsLista.setTextColor(getBaseContext()
								.getResources().getColor(R.color.white));

						mCredits.addView(tva);
						mCredits.addView(creditsLista);
					}
				}
			}
		}
	}

	/**
	 * Acts on the progress view stored by initQuickLookD; does nothing before that and after
	 * onDestroy clears it.
	 */
	public static void removeProgress() {
		if (progress != null) {
			progress.setVisibility(View.GONE);
		}
	}

	public static void showProgress() {
		if (progress != null) {
			progress.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Public entry points that refresh the programme list and quick look for the channel now
	 * playing.
	 */
	public void initProgrammesItem() {
		initProgrammesListForChannel(getChannelId());
	}

	public void initQuickLookD() {
		initQuickLookD(getChannelId());
	}

	/**
	 * Fills the bottom shelf with the current programme of a channel: logo, title, times,
	 * progress, length, image, description, genre and credits. The logo comes from the playing
	 * channel's logo URL, not from channelId. With no EPG map it returns after the logo; with no
	 * programme it shows placeholders and locks the shelf.
	 */
	private void initQuickLookD(final long channelId) {
		Shelf qlook = (Shelf) findViewById(R.id.programmes_listing);
		ImageView currentProgrammeLogo = (ImageView) qlook
				.findViewById(R.id.pl_current_programme_logo);
		TextField currentProgrammeTitle = (TextField) qlook
				.findViewById(R.id.pl_current_programme_title);
		TextField currentProgrammeDuration = (TextField) qlook
				.findViewById(R.id.pl_current_programme_duration);
		TextField currentProgrammeStart = (TextField) qlook
				.findViewById(R.id.pl_current_programme_start);
		TextField currentProgrammeEnd = (TextField) qlook
				.findViewById(R.id.pl_current_programme_end);
		ProgressIndicator currentProgrammeProgress = (ProgressIndicator) qlook
				.findViewById(R.id.pl_current_programme_progress);
		ImageView image = (ImageView) qlook
				.findViewById(R.id.programme_image);
		TextField desc = (TextField) qlook
				.findViewById(R.id.programme_description);
		ImageView icon = (ImageView) qlook
				.findViewById(R.id.programme_type_icon);
		TextField type = (TextField) qlook
				.findViewById(R.id.programme_type_label);
		LinearLayout credits = (LinearLayout) qlook
				.findViewById(R.id.credits_layout);
		View progress = qlook.findViewById(R.id.progressBar);
		View scroller = findViewById(R.id.credits_scroll);

		scroller.setOnTouchListener(scrollListener);

		// Unlocked first so a lock left by a channel with no programme data does not carry over;
		// only the unknown-programme branch locks it again.
		qlook.hardUnlock(); // QuickLook un-locked

		// The logo URL is the stored logo base with a thumbnail path and the size from
		// Utilities.getLogoSize appended.
		UrlImageViewHelper.setUrlDrawable(currentProgrammeLogo,
				getChannelLogo()
						+ "/tasks/thumbnail_h/height"
						+ "/"
						+ Utilities.getLogoSize());

		if (EPGData.channelMap == null) {
			return;
		}

		Channel channel = EPGData.channelMap.get(channelId);
		ProgrammeItem firstProgramme = channel == null ? null : Utilities
				.getFirstProgrammeItem(channel.todayProgrammes);

		if (firstProgramme == null) {
			currentProgrammeTitle
					.setText(L10N
							.getTarget("video/lbl_unknown_programme",
									"(nepoznati programski sadržaj)"));
			currentProgrammeDuration.setText("");
			currentProgrammeStart.setText("--:--");
			currentProgrammeEnd.setText("--:--");
			// Locking the shelf prevents the second step from opening when there is nothing to
			// show in it.
			qlook.hardLock();
		} else {
			Log.d("THUMB DEBUG:", firstProgramme.getImageUri()
					+ "/tasks/thumbnail_w/width");
			UrlImageViewHelper.setUrlDrawable(image,
					firstProgramme.getImageUri() + "/tasks/thumbnail_w"
							+ "/width/" + image.getLayoutParams().width);
			currentProgrammeTitle.setText(firstProgramme.title);
			currentProgrammeStart.setText(Utilities.getLocalTime(
					firstProgramme.start, "HH:mm"));
			currentProgrammeEnd.setText(Utilities.getLocalTime(
					firstProgramme.stop, "HH:mm"));
			currentProgrammeProgress.setPercent(firstProgramme.progress);
			// Start and stop are in seconds, so dividing by 60 gives whole minutes: a 5400 s span
			// shows 90'.
			int dur = (int) ((firstProgramme.stop - firstProgramme.start) / 60);
			currentProgrammeDuration.setText(dur + "'");

			desc.setText(firstProgramme.description);

			// Genres not yet loaded are fetched by LoadGenres with the label and icon views;
			// otherwise they are shown at once.
			if (firstProgramme.emptyGenres) {
				new LoadGenres().execute(firstProgramme, type, null, icon);
			} else {
				type.setText(FiltersHelper
						.getGenreNamesString(firstProgramme.genres));
				UrlImageViewHelper.setUrlDrawable(icon,
						firstProgramme.getGenreIconUrl());
			}

			// The shared credit state is set and its flags reset before any credit fill, so
			// fillCredits and LoadCredits act on this programme and a new fill is allowed.
			mCredits = credits;
			mProgramme = firstProgramme;
			MainActivity.progress = progress;
			emptyCredits = true;
			filledCredits = false;

			showProgress();

			// When credits are already present, emptyCredits is cleared first because fillCredits
			// does nothing while it is true.
			if (firstProgramme.emptyCredits) {
				new LoadCredits().execute(firstProgramme, null, this);
			} else {
				emptyCredits = false;
				fillCredits();
			}
		}
	}

	/**
	 * Releases the player, removes every drawer's listeners and drops the drawer, credit and
	 * programme references, then cancels a pending auto-close of the bottom drawer. It needs
	 * initDrawers to have run, since the drawers are used without null checks.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}

		mBottomDrawerComposition.clearData();
		mBottomDrawerComposition = null;

		mBottomDrawer.removeAllStateListeners();
		mBottomDrawer = null;

		mLeftDrawer.removeAllStateListeners();
		mLeftDrawer = null;

		mRightDrawer.removeAllStateListeners();
		mRightDrawer = null;

		mTopDrawer.removeAllStateListeners();
		mTopDrawer = null;

		mActiveDrawer = null;

		mCredits = null;

		mMenuManager = null;

		mProgramme = null;

		progress = null;

		if (handler != null) {
			handler.removeCallbacks(runnable);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Only stores the intent; the channel playing does not change here.
		Log.e(LOG_TAG, "onNewIntent intent:" + intent);
		setIntent(intent);
	}

	@Override
	protected void onPause() {
		Log.e(LOG_TAG, "onPause");
		super.onPause();
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();

		if (useHierarchyViewer) {
			ViewServer.get(this).setFocusedWindow(this);
		}
	}

	@Override
	protected void onStop() {
		created = false;
		// Stopping the idle timer keeps the 25 s error popup from firing while the activity is not
		// visible.
		sIdleTimer.stop();

		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		super.onStop();

		// The left drawer is closed after super.onStop so it is not left open when the activity
		// comes back.
		mLeftDrawer.close();
	}

	@Override
	public boolean dispatchTouchEvent(final MotionEvent ev) {

		/**
		 * If there is more than one layout in content view group, presuming
		 * that we are in error screen.
		 */
		return Utilities.getContentView(this).getChildCount() == 1
				&& mActiveDrawer == null ? onTouchEvent(ev) : super
				.dispatchTouchEvent(ev);
	}

	/**
	 * Wrapper for video opening method.
	 * 
	 */
	void reOpenVideo() {
		// Nothing is done while the player is already playing; otherwise the stream is opened
		// again. mpAdapter and mMediaPlayer must be set, which any earlier openVideo does.
		if (mpAdapter.isPlaying() && mMediaPlayer.isPlaying())
			return;
		else
			openVideo();
	}

	/**
	 * Open the stream source.
	 * 
	 * 
	 */
	void openVideo() {

		// Cleared so that doPreparation will start the newly prepared stream.
		stopped = false;

		if (mMediaPlayer == null) {
			// The first call creates the player; later calls stop it when playing and reset it, so
			// one player instance is reused across channel switches until it is released.
			mMediaPlayer = new DroidMediaPlayer();

			// Restart playback when the stream completes
			mMediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(final MediaPlayer mp) {
							// When a stream ends, the same URL is opened again from the start.
							openVideo();
						}
					});
		} else {
			if (mpAdapter.isPlaying() && mMediaPlayer.isPlaying())
				mMediaPlayer.stop();

			mMediaPlayer.reset();
		}

		mVideoErrorOverlay.setVisibility(View.GONE);

		try {
			mpAdapter = new DroidPlayerAdapter();
			((DroidMediaPlayer) mMediaPlayer).setOnPreparedListener(mpAdapter);
			((DroidMediaPlayer) mMediaPlayer).setOnInfoListener(mpAdapter);
			((DroidMediaPlayer) mMediaPlayer).setOnErrorListener(mpAdapter);
			((DroidMediaPlayer) mMediaPlayer)
					.setOnVideoSizeChangedListener(mpAdapter);
			// mSurfaceHolder is null between surfaceDestroyed and the next surfaceCreated, and is
			// passed on as it is.
			mMediaPlayer.setDisplay(mSurfaceHolder);

			// With no URL recorded, no data source is set before prepareAsync.
			if (sStreamUrl != null)
				mMediaPlayer.setDataSource(sStreamUrl);

			mMediaPlayer.prepareAsync();

		} catch (Exception e) {
			e.printStackTrace();
		}
		// This starts the 25 s window, also for a stream that can't be opened. If neither
		// onPrepared nor BUFFERING_END stops the timer in time, errorOccured() is called.
		sIdleTimer.restart();
	}

	/**
	 * Handles the player's callbacks for one openVideo call. lastWarningTime is in seconds since
	 * the epoch; lag reports are ignored until warningInterval seconds after it.
	 */
	public class DroidPlayerAdapter implements
			MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
			MediaPlayer.OnInfoListener, MediaPlayer.OnVideoSizeChangedListener {

		private long lastWarningTime = 0;
		private int warningInterval = 4; // seconds

		/**
		 * Moves lastWarningTime delay seconds into the future, so lag warnings stay off for delay
		 * plus warningInterval seconds. Example: delay 10 silences them for 14 s; BUFFERING_END
		 * passes 10000, which silences them for 10004 s.
		 */
		public void setLastWarningTime(int delay) {
			lastWarningTime = System.currentTimeMillis() / 1000 + delay;
		}

		/**
		 * Leaves the player screen through performActionBack.
		 */
		public void escape() {
			performActionBack();
		}

		/**
		 * Returns true unconditionally.
		 */
		public boolean isPlaying() {
			return true;
		}

		@Override
		public boolean onError(final MediaPlayer mediaPlayer, int what,
				final int extra) {
			// An error is reported whenever its code is non-zero. Returning true marks it
			// handled, so MediaPlayer does not go on to call the OnCompletionListener, which would
			// reopen the stream.
			if (what != 0) {
				errorOccured(extra);
			}

			return true;
		}

		@Override
		public boolean onInfo(final MediaPlayer mediaPlayer, final int what,
				final int extra) {
			// UNKNOWN is consumed. BUFFERING_START shows the logo overlay; BUFFERING_END hides it,
			// stops the idle timer and silences lag warnings. A lag report pauses and asks whether
			// to continue. Any other code returns false, which tells MediaPlayer it was not
			// handled.
			switch (what) {
			case MediaPlayer.MEDIA_INFO_UNKNOWN:
				return true;

			case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
				// The lag popup is skipped while another popup is shown, while the content view
				// holds more than the video layout, and within the warning window.
				if (errorShown) {
					return true;
				}

				if (Utilities.getContentView(getActivity()).getChildCount() > 1) {
					return true;
				}

				// Example: a warning 3 s ago gives 3 < 4, so this report is ignored.
				if (System.currentTimeMillis() / 1000 - lastWarningTime < warningInterval) {
					return true;
				}

				mediaPlayer.pause();
				showYesNo(
						L10N.getTarget("messages/lbl_popup_error_title",
								"Upozorenje"),
						L10N.getTarget(
								"messages/lbl_playback_jam_content",
								"Reprodukcija televizijskog sadržaja je otežana. Nastaviti izvođenje?"),
						L10N.getTarget("messages/lbl_playback_jam_btn_ok",
								"Nastavi"),
						L10N.getTarget("messages/lbl_playback_jam_btn_cancel",
								"Odustani"), new BaseActivity.PopupCallback() {

							@Override
							public void onSuccess() {
								// Continue resumes the paused stream and starts a new 4 s window;
								// Cancel stops it, sets stopped so a late onPrepared does not
								// restart it, and leaves the screen.
								errorShown = false;
								lastWarningTime = System.currentTimeMillis() / 1000;
								mediaPlayer.start();
							}

							@Override
							public void onFailure() {
								errorShown = false;
								stopped = true;
								lastWarningTime = System.currentTimeMillis() / 1000;
								mediaPlayer.stop();
								escape();
							}
						});
				errorShown = true;

				return true;

			case MediaPlayer.MEDIA_INFO_BUFFERING_START:
				showOverlay(getChannelLogo());
				return true;

			case MediaPlayer.MEDIA_INFO_BUFFERING_END:
				hideOverlay();
				sIdleTimer.stop();

				setLastWarningTime(10000);
				return true;
			}
			return false;
		}

		@Override
		public void onPrepared(final MediaPlayer mediaPlayer) {
			// Starting the player is left to doPreparation, which checks stopped and errorShown
			// first.
			MainActivity.this.doPreparation();
		}

		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			// The reported size is kept for resizeVideoSize, and the video is letterboxed at once
			// unless the enlarged view is on.
			MainActivity.this.Width = width;
			MainActivity.this.Height = height;

			if (!MainActivity.this.isFullscreen) {
				resizeVideoSize();
			}
		}
	}

	private void errorOccured() {
		errorOccured(0);
	}

	private void errorOccured(int extra) {
		// The timer is stopped first so it cannot report the same failure again. While a popup is
		// already shown, nothing else happens.
		sIdleTimer.stop();

		if (errorShown)
			return;

		if (extra != 0) {
			ErrorDescription error = PlaybackError.getDescription(extra);
			// The code is logged in hex with its description when PlaybackError has one; an extra
			// of -1, for example, is logged as 0xffffffff.
			String errorCode = "0x" + Integer.toHexString(extra);

			Log.e(LOG_TAG,
					"code: " + errorCode + " ["
							+ ((error != null) ? error.description
									: "Unknown error") + "]");
		}

		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}
		showYesNo(
				L10N.getTarget("messages/lbl_player_error_title", "Greška"),
				L10N.getTarget("messages/lbl_player_error_content",
						"Došlo je do greške prilikom reprodukcije video sadržaja!"),
				L10N.getTarget("messages/lbl_playback_error_btn_ok",
						"Pokušaj ponovo"),
				L10N.getTarget("messages/lbl_playback_error_btn_cancel",
						"Odustani"), new BaseActivity.PopupCallback() {

					@Override
					public void onSuccess() {
						// Retry shows the logo overlay and reopens the stream unless it is already
						// playing; Cancel sets stopped so no later onPrepared starts playback.
						showOverlay(getChannelLogo());
						reOpenVideo();
						errorShown = false;
					}

					@Override
					public void onFailure() {
						stopped = true;
						errorShown = false;
					}
				});
		errorShown = true;
	}

	/**
	 * Set by finishSoft and by the cancel buttons of both popups; cleared by onStart and
	 * openVideo. doPreparation does not start playback while it is set.
	 */
	private boolean stopped = false;

	/**
	 * Starts the prepared stream, hides the overlay, stops the idle timer and silences lag
	 * warnings for 14 s. The channel info then opens in the bottom drawer; if the left channel
	 * list is open, it is closed first and a one-shot listener, which removes itself, shows the
	 * info once it has closed.
	 */
	private void doPreparation() {
		if (stopped || errorShown)
			return;

		mMediaPlayer.start();

		hideOverlay();
		sIdleTimer.stop();

		if (mpAdapter != null) {
			mpAdapter.setLastWarningTime(10);
		}

		if (mLeftDrawer.getState().equals(Drawer.State.CLOSED))
			showChannelInfo();
		else {
			mLeftDrawer.addStateListener(new Drawer.StateListener() {

				@Override
				public void onClosed(Drawer d) {
					showChannelInfo();
					mLeftDrawer.removeStateListener(this);
				}
			});

			mLeftDrawer.close();
		}
	}

	/**
	 * Opens the first bottom step and closes it again after 3 s. Pending closes are removed first,
	 * so quick channel switches restart the 3 s instead of stacking several closes.
	 */
	private void showChannelInfo() {
		mBottomDrawerComposition.openDrawer();

		if (handler == null) {
			handler = new Handler();
		}

		handler.removeCallbacks(runnable);
		handler.postDelayed(runnable, 3000);
	}

	/**
	 * A Handler made without a Looper binds to the creating thread; the activity is constructed on
	 * the main thread, so its runnables run there.
	 */
	private Handler handler = new Handler();

	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			// Skipped while the activity is finishing, when the composition may already be
			// cleared.
			if (!isFinishing()) {
				mBottomDrawerComposition.closeAll();
				handler.removeCallbacks(this);
			}
		}
	};

	/**
	 * Crops the video to fill the screen. A channel narrower than the screen is matched to the
	 * screen width and overflows vertically; a wider one is matched to the height and overflows
	 * sideways; an equal ratio returns. Example on 1920x1080 with ratio 4/3: target 1920x1440,
	 * overflow 360, margins -180 top and bottom.
	 */
	private void enlargeVideoSize() {
		if (mChannelAspectRatio != 0
				&& !App.getStorage().readBoolean("forceFullscreen", false)) {
			Log.i(TAG, "Enlarging video size for aspect ratio "
					+ mChannelAspectRatio);

			isFullscreen = true;

			float surfaceRatio = (float) mSurfaceView.getWidth()
					/ mSurfaceView.getHeight();
			float targetRatio = mChannelAspectRatio;

			int targetWidth, targetHeight;
			int leftRightMargin = 0;
			int topBottomMargin = 0;

			if (mChannelAspectRatio < (float) screenWidth / screenHeight) {
				targetWidth = screenWidth;
				targetHeight = (int) (targetWidth / targetRatio);
				topBottomMargin = targetHeight - screenHeight;
			} else if (mChannelAspectRatio > (float) screenWidth / screenHeight) {
				targetHeight = screenHeight;
				targetWidth = (int) (targetHeight * targetRatio);
				leftRightMargin = targetWidth - screenWidth;
			} else {
				return;
			}

			if (surfaceParamas == null) {
				surfaceParamas = (ViewGroup.MarginLayoutParams) mSurfaceView
						.getLayoutParams();
			}

			if (surfaceParamas != null) {
				origVideoMargins = new ViewGroup.MarginLayoutParams(
						surfaceParamas);

				// Half the overflow goes to each side as a negative margin, which keeps the
				// enlarged picture centred.
				surfaceParamas.setMargins(-leftRightMargin / 2,
						-topBottomMargin / 2, -leftRightMargin / 2,
						-topBottomMargin / 2);
				mSurfaceHolder.setFixedSize(targetWidth, targetHeight);
			}
		}
	}

	/**
	 * Returns to the letterboxed size computed by resizeVideoSize; it does nothing when the
	 * channel has no aspect ratio or forceFullscreen is stored.
	 */
	private void resetVideoSize() {
		if (mChannelAspectRatio != 0
				&& !App.getStorage().readBoolean("forceFullscreen", false)) {
			Log.i(TAG, "Resetting video size...");

			isFullscreen = false;

			resizeVideoSize();
		}
	}

	/**
	 * Screen size captured at the end of onCreate and used by enlargeVideoSize; resizeVideoSize
	 * declares locals of the same names instead.
	 */
	private int screenWidth;
	private int screenHeight;

	private ScreenInfo screenInfo;

	private void resizeVideoSize() {
		int screenWidth = screenInfo.getWidth();
		int screenHeight = screenInfo.getHeight();
		Log.d("VideoSizeChanged", "VideoSizeChanged:" + screenWidth + ":"
				+ screenHeight);
		// Width and Height come from the last OnVideoSizeChanged callback. Width is then
		// recomputed from Height, so the stream's own width is ignored. A channel aspect ratio is
		// used when one is set and forceFullscreen is off; otherwise the screen's ratio is used,
		// which fills the screen. Example on a 1920x1080 screen with Height 576 and ratio 4/3:
		// Width becomes 768. horScale is 1920/768 = 2.5 and verScale is 1080/576 = 1.875, so the
		// else branch gives 1440x1080. The side margins are then -(1440-1920)/2 = 240, leaving
		// bars left and right.
		if (Width != null && Height != null && Width != 0 && Height != 0) {
			Log.d(TAG, "Video size changed: w=" + Width + " h=" + Height);
			Log.d(TAG, "Surface view size: w=" + mSurfaceView.getWidth()
					+ " h=" + mSurfaceView.getHeight());

			if (mChannelAspectRatio != 0
					&& !App.getStorage()
							.readBoolean("forceFullscreen", false)) {
				Width = (int) (Height * mChannelAspectRatio);
			} else {
				Width = Height * screenWidth / screenHeight;
			}

			float horScale = (float) screenWidth / Width;
			float verScale = (float) screenHeight / Height;

			int targetWidth;
			int targetHeight;

			// The smaller of the two scales is used so the whole picture fits on screen; the other
			// side gets the bars.
			if (horScale < verScale) {
				targetWidth = screenWidth;
				targetHeight = Math.round(Height * horScale);
			} else {
				targetWidth = Math.round(Width * verScale);
				targetHeight = screenHeight;
			}

			Log.d(TAG, "Target video size: w=" + targetWidth + " h="
					+ targetHeight);

			// Positive margins shrink the surface and centre it. The division by 2 truncates, so
			// an odd difference loses one pixel.
			int leftRightMargin = -(targetWidth - screenWidth) / 2;
			int topBottomMargin = -(targetHeight - screenHeight) / 2;

			ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) mSurfaceView
					.getLayoutParams();
			margins.setMargins(leftRightMargin, topBottomMargin,
					leftRightMargin, topBottomMargin);
			mSurfaceView.requestLayout();
		}
	}

	/**
	 * Sets stopped so a stream that finishes preparing afterwards is not started, then clicks the
	 * menu's home button if the layout has one.
	 */
	public void finishSoft() {
		stopped = true;

		if (findViewById(R.id.menu_home_btn) != null) {
			findViewById(R.id.menu_home_btn).performClick();
		}
	}
}
