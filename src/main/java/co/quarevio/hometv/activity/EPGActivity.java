/*
 * Android screen for the programme guide: a horizontally scrolling grid of channel columns for one
 * selected day, with genre filters, free-text search, a reminders panel and a clock. onCreate
 * wires the views in a fixed order, and every filter or search change goes through
 * filterProgrammes and then the EPGAdapter's prepareData and notifyDataSetChanged. Choosing a day
 * either switches at once, if that day's collector has finished, or runs the collector behind a
 * loader overlay and switches when it completes. The static searchTerm carries the search text
 * across activity instances: onPause and onDestroy save it, setupSearch restores it and
 * onAttachedToWindow replays it.
 */
package co.quarevio.hometv.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import co.quarevio.hometv.AppData;
import co.quarevio.hometv.L10N;
import co.quarevio.hometv.R;
import co.quarevio.hometv.adapter.EPGAdapter;
import co.quarevio.hometv.adapter.EPGRemindersAdapter;
import co.quarevio.hometv.adapter.StaticsHelper;
import co.quarevio.hometv.application.App;
import co.quarevio.hometv.epg.AsyncTaskObserver;
import co.quarevio.hometv.epg.EPGData;
import co.quarevio.hometv.epg.EPGDataCollector;
import co.quarevio.hometv.epg.EPGDataCollectorManager;
import co.quarevio.hometv.epg.EPGService;
import co.quarevio.hometv.epg.Filter;
import co.quarevio.hometv.epg.FiltersHelper;
import co.quarevio.hometv.epg.ReminderMap;
import co.quarevio.hometv.rest.SpectarRestClient;
import co.quarevio.hometv.rest.xml.Channel;
import co.quarevio.hometv.utilities.Day;
import co.quarevio.hometv.utilities.L;
import co.quarevio.hometv.utilities.Utilities;
import co.quarevio.hometv.widget.ChannelColumn;
import co.quarevio.hometv.widget.DaysSelectorMenu;
import co.quarevio.hometv.widget.EPGTable;
import co.quarevio.hometv.widget.FiltersMenu;
import co.quarevio.hometv.widget.base.ExpandableFrame;
import co.quarevio.hometv.widget.base.OverlayLayout;
import co.quarevio.hometv.widget.base.SelectorMenu;
import co.quarevio.hometv.widget.base.TextField;
import co.quarevio.hometv.widget.base.Toggler;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.lucasr.twowayview.TwoWayView;

public class EPGActivity extends BaseActivity implements FrameManager.Observer {

	/**
	 * Background thread running CountDownRunner; onCreate starts it and onDestroy interrupts it.
	 */
	Thread timeThread=null;
	private EPGTable mEPGTable;
	/**
	 * mCurrentDay is the day the grid shows and mToday is the day at creation or at the last
	 * onStart; switchDay compares them by ordinal, other code by identity.
	 */
	private Day mCurrentDay;
	private Day mToday;
	private Toggler mFiltersBtn;
	private Toggler mRemindersBtn;
	private ExpandableFrame mFiltersMenuContainer;
	private ExpandableFrame mMainMenuFrame;
	private OverlayLayout mRemindersOverlay;
	private ExpandableFrame mRemindersFrame;
	private OverlayLayout mNoResultsOverlay;
	private FrameManager mFrameManager;
	private View mClearSearchTerm;
	private TextView mSelectedViewCurrentDay;
	private ImageView mSearchIcon;
	/**
	 * Screen rectangles of the search field, its icon and its clear button, measured on the first
	 * press while search has focus and then reused.
	 */
	private Rect mSearchArea;
	private Rect mClearSearchArea;
	private Rect mSearchIconArea;
	private EditText mSearch;
	private TextField mTimeField;

	private static final String TAG = "EPG";
	/**
	 * Static, so the last search text outlives this activity instance.
	 */
	private static String searchTerm = "";

	/**
	 * Uses the window token of whatever currently has focus to hide the keyboard, then makes the
	 * view unfocusable but focusable in touch mode so a later tap can focus it again.
	 */
	private void removeFocus(final View v) {
		InputMethodManager inputManager = (InputMethodManager)
				this.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(
				this.getCurrentFocus().getWindowToken(), 0);
		v.setFocusable(false);
		v.setFocusableInTouchMode(true);
	}

	private boolean doClockThread;

	/**
	 * Called from CountDownRunner's background thread, so the text update is posted to the UI
	 * thread; any failure while formatting is ignored.
	 */
	public void updateClock(){
		runOnUiThread(new Runnable(){
			public void run(){
				try{
					      mTimeField.setText(Utilities.formatTime(Utilities.getCurrentLocalTime(), "HH:mm"));
			}catch (Exception e) {}
			}
		});
	}

	/**
	 * Updates the clock at once and then once a minute; an interrupt during sleep clears the flag,
	 * so it is set again to end the loop.
	 */
	class CountDownRunner implements Runnable{
		@Override
		public void run(){
			while(!Thread.currentThread().isInterrupted()){
				try {
					updateClock();
					Thread.sleep(DateUtils.MINUTE_IN_MILLIS);
				}catch (InterruptedException e) {
							Thread.currentThread().interrupt();
												}catch(Exception e){
				}
			}
		}
	}

	@SuppressWarnings("unused")
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean result;
		if (getCurrentFocus() == mSearch && ev.getAction() == MotionEvent.ACTION_DOWN) {
			if (mSearchArea == null || mSearchIconArea == null) {
				mSearchArea = new Rect();
				mSearch.getGlobalVisibleRect(mSearchArea);

				mSearchIconArea = new Rect();
				mSearchIcon.getGlobalVisibleRect(mSearchIconArea);

				mClearSearchArea = new Rect();
				mClearSearchTerm.getGlobalVisibleRect(mClearSearchArea);
			}

			// Raw coordinates are screen-based, matching getGlobalVisibleRect; for example a press
			// at (500, 300) outside all three rectangles counts as outside.
			int eventX = Math.round(ev.getRawX());
			int eventY = Math.round(ev.getRawY());
			boolean isOutside = !mSearchArea.contains(eventX, eventY)
					&& !mSearchIconArea.contains(eventX, eventY)
					&& !mClearSearchArea.contains(eventX, eventY);
			if (isOutside) {
				removeFocus(mSearch);
				result = super.dispatchTouchEvent(ev);
			} else {
				result = super.dispatchTouchEvent(ev);
			}
		} else {
			result = super.dispatchTouchEvent(ev);
		}

		return result;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.epg);

		TextView menuTitle = (TextView) findViewById(R.id.menu_caption);

		if (menuTitle != null) {
			menuTitle.setText(L10N.getTarget("epg/lbl_title", "EPV"));
		}
		Log.d("EPG", "get today days");
		// Both fields start as the same Day object, so the later identity checks against mToday
		// hold until the day changes.
		mCurrentDay = mToday = Utilities.getTodaysDay();
		Log.d("EPG", "GOT today days");
		mOverlay = getLayoutInflater().inflate(R.layout.loader_animation, null);

		mTimeField = (TextField) findViewById(R.id.epg_top_menu_time_field);
                // Clock thread starts here, before the rest of the views are set up.
                timeThread = new Thread(new CountDownRunner());
                timeThread.start();
		ImageView backBtn = (ImageView) findViewById(R.id.epg_back_button);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performActionBack();
			}
		});
		backBtn.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// A long press on back opens the menu instead of going back.
				return performActionMenu();
			}
		});

		mEPGTable = (EPGTable) findViewById(R.id.epg_channels_table);
		// Closes a column's programme details when it is recycled, so a reused column does not
		// show details left over from another channel.
		mEPGTable.setRecyclerListener(new TwoWayView.RecyclerListener() {
			@Override
			public void onMovedToScrapHeap(View view) {
				ChannelColumn column = (ChannelColumn) view;
				EPGAdapter.ViewHolder holder = (EPGAdapter.ViewHolder) column.getTag();
				column.hideProgrammeDetails();
			}
		});
		mEPGTable.setOverScrollMode(View.OVER_SCROLL_NEVER);
		// The final flag is true because the first day shown is today; switchDay passes the real
		// comparison.
		mEPGTable.setAdapter(new EPGAdapter(this, EPGData.channelMap, mCurrentDay, mEPGTable,true));

		// The no-results overlay is looked up inside the table's parent, not the whole layout.
		mNoResultsOverlay = (OverlayLayout) ((ViewGroup) mEPGTable.getParent()).findViewById(R.id.noresults_overlay);

		mFiltersMenuContainer = (ExpandableFrame) findViewById(R.id.epg_filters_menu_container);

                Log.d("EPG", "start setuping");
		// Order matters: setupDaysSelector runs with collectingDays already true, so onStart skips
		// rebuilding it for two seconds; setupButtons must precede setupFrames, which wraps
		// mRemindersBtn; and the reminders adapter below needs mRemindersFrame from setupFrames.
		setupEPGFilters();
	        collectingDays = true;
		setupDaysSelector();

		setupButtons();
		setupFrames();
		setupSearch();
		setupActivitySelector((SelectorMenu) findViewById(R.id.main_menu));

                Log.d("EPG", "end setuping");

                TwoWayView remindersTable = (TwoWayView) findViewById(R.id.epg_reminders_table);

		remindersTable.setOverScrollMode(View.OVER_SCROLL_NEVER);
		// Initial reminders adapter without a message view; onFixedFrameOpen replaces it whenever
		// the panel opens.
		remindersTable.setAdapter(new EPGRemindersAdapter(this, EPGData.reminderMap,
				R.layout.epg_item_details_reminder, mRemindersFrame.findViewById(R.id.reminders_table_bg), null));

	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Handler h = new Handler();
		// After 600 ms, if some filter is off or a saved search term exists, it reruns that search
		// and opens the filter panel through the button's click; errors are ignored.
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					if (!FiltersHelper.isAllActive() || (searchTerm != null && !"".equals(searchTerm))) {
						if (searchTerm != null && !"".equals(searchTerm)) {
							onEPGSearch(searchTerm);
						}
						mFiltersBtn.performClick();
					}
				} catch (Exception e) {
				}
			}
		}, 600L);
	}

	@Override
	public boolean goBack() {
		boolean hasPreviousView;
		if (App.getPreviousActivity() == null) {
			hasPreviousView = false;
		} else {
			startActivity(new Intent(App.getPreviousActivity(), App.getPreviousActivity().getClass()));
			hasPreviousView = true;
		}
		return hasPreviousView;
	}

	private void setupSearch() {
		mClearSearchTerm = findViewById(R.id.search_clear);
		mSearchIcon = (ImageView) findViewById(R.id.search_icon);
		mSearch = (EditText) findViewById(R.id.search_text);
		mSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The clear button is shown only while there is text; emptying the field resets
				// the search, while typing alone does not search.
				int len = s.length();
				if (len > 0) {
					mClearSearchTerm.setVisibility(View.VISIBLE);
				} else {
					mClearSearchTerm.setVisibility(View.GONE);
					onEPGSearch("");
					Log.d("EPG","EPG search triggered!");
				}
			}
		});
		mSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// onEPGSearch always returns true, so the keyboard always closes; returning
					// false leaves the action to default handling too.
					boolean closeKeyboard = onEPGSearch(mSearch.getText().toString());
					if (closeKeyboard) {
						removeFocus(v);
					}
				}
				return false;
			}
		});
		mClearSearchTerm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Emptying the text runs afterTextChanged's empty branch, which resets the search.
				mSearch.setText("");
			}
		});

		mSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					// The icon is fully opaque while the field has focus and half transparent
					// otherwise.
					mSearchIcon.setAlpha(1f);
					if (mSearch.getText().length() > 0) {
						mClearSearchTerm.setVisibility(View.VISIBLE);
					}
				} else {
					mSearchIcon.setAlpha(0.5f);
				}
			}
		});

		mSearchIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// With focus, the icon runs the search and closes the keyboard.
				if (mSearch.hasFocus()) {
					removeFocus(mSearch);
					onEPGSearch(mSearch.getText().toString());
				} else {
					// Simulate a tap on the search field to focus it
					long eTime = SystemClock.uptimeMillis() + 100;
					// Down and up events 100 ms apart at the field's right edge (x = width - 1, y
					// = 0).
					mSearch.dispatchTouchEvent(MotionEvent.obtain(eTime - 100, eTime, MotionEvent.ACTION_DOWN, mSearch.getWidth() - 1, 0.f, 0));
					mSearch.dispatchTouchEvent(MotionEvent.obtain(eTime, eTime + 100, MotionEvent.ACTION_UP, mSearch.getWidth() - 1, 0.f, 0));
				}
			}
		});
		try {
			// Restores the saved text; setting it fires afterTextChanged, so an empty term also
			// resets FiltersHelper's search.
			mSearch.setText(searchTerm);
		}catch(Exception e){

		}
	}

	private void setupEPGFilters() {
		final FiltersMenu filtersMenu = (FiltersMenu) mFiltersMenuContainer.findViewById(R.id.epg_filters_menu);
		filtersMenu.addFilterOptions(FiltersHelper.getFiltersMenuOptions());
		filtersMenu.setSelectionListener(new SelectorMenu.SelectionListener() {
			@Override
			public void onSelected(View selector) {
				// Tag -1 marks the "all" option, which switches every filter off when all are on
				// and otherwise switches every filter on, matching the menu selection.
				if ((Integer) selector.getTag(R.id.genre_id) == -1) {
					L.d("Kliknuo: SVE!!!");
					if (FiltersHelper.isAllActive()) {
						FiltersHelper.setAllInActive();
						filtersMenu.deselectAllSelectors();
					} else {
						FiltersHelper.setAllActive();
						filtersMenu.selectAllSelectors();
					}
				} else {
					Filter filter = FiltersHelper.getFilterById((Integer) selector.getTag(R.id.genre_id));
					L.d("Kliknuo: " + filter.getName());
					// Other options take their active state from the selector's current selection.
					if (selector.isSelected()) {
						filter.setActive();
					} else {
						filter.setInactive();
					}
				}

				// The new filter state is sent to the server with a handler that ignores the
				// reply, then the grid is refiltered and rebuilt.
				SpectarRestClient.User.updateFilters(AppData.sessionId, AppData.accessToken, Long.valueOf(AppData.profileId), new AsyncHttpResponseHandler());

				filterProgrammes();
				((EPGAdapter) mEPGTable.getAdapter()).prepareData();
				((EPGAdapter) mEPGTable.getAdapter()).notifyDataSetChanged();
			}
		});
	}

          /**
           * True from onCreate until two seconds after setupDaysSelector; while true, onStart does
           * not rebuild the days selector.
           */
          private boolean collectingDays = false;
	private void setupDaysSelector() {
            Log.d("daysSelector", "started days selector");
		final DaysSelectorMenu daysSelectorMenu = (DaysSelectorMenu) findViewById(R.id.epg_days_selector);
		daysSelectorMenu.clean();
		daysSelectorMenu.setCurrent(Utilities.getTodaysDay());
                try{
		// Defaults the highlighted label to the first entry, then prefers whichever entry's label
		// reads "today" or "danas" in lower case; any failure leaves the default.
		mSelectedViewCurrentDay = ((TextView) ((ViewGroup) daysSelectorMenu.getChildAt(0)).getChildAt(0));
                for(int i = 0; i < daysSelectorMenu.getChildCount(); i++){
                     if(("today".equals((((TextView) ((ViewGroup) daysSelectorMenu.getChildAt(i)).getChildAt(0)).getText().toString().toLowerCase()))||("danas".equals((((TextView) ((ViewGroup) daysSelectorMenu.getChildAt(i)).getChildAt(0)).getText().toString().toLowerCase()))))){
                          mSelectedViewCurrentDay = ((TextView) ((ViewGroup) daysSelectorMenu.getChildAt(i)).getChildAt(0));
                     }
                }
  
                }catch(Exception e){

                }
		daysSelectorMenu.setSelectionListener(new SelectorMenu.SelectionListener() {
			@Override
			public void onSelected(View selector) {
				// Scrolls back to the first channel for the new day.
				mEPGTable.setSelection(0);

				if (!TextUtils.isEmpty(mSearch.getText())) {
					mFiltersMenuContainer.expand();
					mFiltersBtn.setSelected(true);
				}

				// In load-only-one mode, leaving a day other than today discards its collector and
				// data, so at most one extra day stays loaded.
				if (App.loadOnlyOne() && mCurrentDay != Utilities.getTodaysDay()) {
					EPGDataCollectorManager.resetDataCollector(mCurrentDay);
					EPGData.removeDataForDay(mCurrentDay);
				}

				mCurrentDay = (Day) selector.getTag(R.id.day);

				if(mSelectedViewCurrentDay!=null) {
					// Restores the normal colour list on the previous day's label before
					// remembering the new one.
					mSelectedViewCurrentDay.setTextColor(getResources().getColorStateList(R.drawable.selectable_text_days_selector));
				}
				mSelectedViewCurrentDay = (TextView) ((ViewGroup) selector).getChildAt(0);

				// Closes the reminders panel when a day is picked.
				mFrameManager.shrinkFixedFrame();

				EPGDataCollector dataCollector = EPGDataCollectorManager.getDataCollector(mCurrentDay);

				if (dataCollector != null) {
					// A finished collector means the day's data is ready; otherwise a loader is
					// shown and the collector runs over every channel's (id, epgChannelId) pair,
					// switching day and hiding the loader on completion. No collector leaves the
					// view unchanged.
					if (dataCollector.getStatus() == AsyncTask.Status.FINISHED) {
						switchDay();
					} else {
						if (dataCollector.getStatus() != AsyncTask.Status.FINISHED) {
							showOverlay(R.drawable.login_logo);

							List<EPGService.IDsMap> epgChannelIds = new ArrayList<EPGService.IDsMap>();

							for (Channel channel : EPGData.channelMap.toArray()) {
								epgChannelIds.add(new EPGService.IDsMap(channel.id, channel.epgChannelId));
							}
							Utilities.executeTask(dataCollector, Utilities.spreadList(epgChannelIds, EPGService.IDsMap.class));
							dataCollector.setTaskObserver(new AsyncTaskObserver() {
								@Override
								public void onPostExecute() {
									switchDay();
									hideOverlay();
								}
							});
						}
					}
				}
			}
	});
		// Ends the collectingDays window two seconds after setup.
		new Handler().postDelayed(new Runnable() {

		    @Override
		    public void run() {
		        EPGActivity.this.collectingDays = false;
		    }
		}, 2000);
	}

	private void switchDay() {
		// Refilters first so the adapter is built from the filtered data for mCurrentDay.
		filterProgrammes();
		if (!isFinishing()) {
			// mEPGTable is cleared in onDestroy, so look it up again.
			if(mEPGTable==null){
                                try{
				mEPGTable = (EPGTable) findViewById(R.id.epg_channels_table);
				mEPGTable.setRecyclerListener(new TwoWayView.RecyclerListener() {
					@Override
					public void onMovedToScrapHeap(View view) {
						ChannelColumn column = (ChannelColumn) view;
						EPGAdapter.ViewHolder holder = (EPGAdapter.ViewHolder) column.getTag();
						column.hideProgrammeDetails();
					}
				});
                                }catch(Exception e){
					return;
				}
			}
			
			// An existing adapter is reset to the new day and told whether it is today, for
			// example ordinal equal gives true; otherwise a fresh adapter is created with the same
			// flag.
			if (mEPGTable.getAdapter() != null) {
				Log.d("MyDebug","Calling this first (null)");
				((EPGAdapter) mEPGTable.getAdapter()).resetAdapter(mCurrentDay, mCurrentDay.ordinal() == mToday.ordinal());
				((EPGAdapter) mEPGTable.getAdapter()).notifyDataSetChanged();
			} else {
				Log.d("MyDebug","Calling this first");
                                mEPGTable.setAdapter(new EPGAdapter(this, EPGData.channelMap, mCurrentDay, mEPGTable, mCurrentDay.ordinal() == mToday.ordinal() ? true : false));
			}
		}
	}

	private void setupFrames() {
		mMainMenuFrame = (ExpandableFrame) findViewById(R.id.epg_main_menu_container);
		mRemindersFrame = (ExpandableFrame) findViewById(R.id.epg_reminders_container);

		// The reminders panel is the manager's fixed frame; the main menu reports to the manager
		// directly, while the reminders panel reports through a wrapper that also involves its
		// button.
		mFrameManager = FrameManager.withFixed(mRemindersFrame);
		mFrameManager.setObserver(this);

		mMainMenuFrame.setExpansionListener(mFrameManager);
		mRemindersFrame.setExpansionListener(ExpansionObserver.wrap(mRemindersBtn, mFrameManager));
	}

	private void setupButtons() {

		mFiltersBtn = (Toggler) findViewById(R.id.epg_btn_filters);
		mFiltersBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If reminders are open, closes them, makes sure filters are open and restores the
				// day label colour; otherwise closes the fixed frame and toggles filters.
				if (mRemindersFrame.isExpanded()) {
					mRemindersFrame.toggle();
					if (!mFiltersMenuContainer.isExpanded()) {
						mFiltersMenuContainer.toggle();
					}
					mFiltersBtn.setSelected(true);

					if(mSelectedViewCurrentDay!=null) {
					mSelectedViewCurrentDay.setTextColor(getResources().getColorStateList(R.drawable.selectable_text_days_selector));
					}
				} else {
					mFrameManager.shrinkFixedFrame();
					mFiltersMenuContainer.toggle();
				}
			}
		});

		mRemindersBtn = (Toggler) findViewById(R.id.epg_btn_reminders);
		mRemindersBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening or closing reminders always closes the filter panel first.
				mFiltersMenuContainer.shrink();
				mFiltersBtn.setSelected(false);

				if(mSelectedViewCurrentDay!=null) {
					// The day label is greyed when reminders are about to open and restored when
					// they close, and an active search reopens the filter panel.
					if(!mRemindersFrame.isExpanded()) {
						mSelectedViewCurrentDay.setTextColor(getResources().getColor(R.color.epg_days_selector_normal));
					} else {
						mSelectedViewCurrentDay.setTextColor(getResources().getColorStateList(R.drawable.selectable_text_days_selector));

						if (!TextUtils.isEmpty(mSearch.getText())) {
							mFiltersMenuContainer.expand();
							mFiltersBtn.setSelected(true);
						}
					}
				}

				mFrameManager.toggleFrame(mRemindersFrame);
				// Hides details of the focused channel so they do not stay open under the panel.
				if (mEPGTable.getFocusedChannel() != null) {
					mEPGTable.getFocusedChannel().hideProgrammeDetails();
				}
			}
		});
	}

	public void filterProgrammes() {
                // FiltersHelper returns false when nothing matches for mCurrentDay, which shows
                // the no-results overlay.
                if(!FiltersHelper.filterOutProgrammes(EPGData.channelMap, mCurrentDay)) {
			mNoResultsOverlay.setVisibility(View.VISIBLE);
		} else {
			mNoResultsOverlay.setVisibility(View.GONE);
		}
	}
	private boolean onEPGSearch(String term) {
		Log.i("EPG","Searching EPG data for: " + term);
		// The term lives in FiltersHelper so filterProgrammes applies it together with the genre
		// filters; always returns true.
		FiltersHelper.searchTerm = term;
		filterProgrammes();
		((EPGAdapter) mEPGTable.getAdapter()).prepareData();
		((EPGAdapter) mEPGTable.getAdapter()).notifyDataSetChanged();
		return true;
	}

	@Override
	public boolean onSearchKeyPressed() {
		// The search key toggles the filter panel through the same click logic as the button.
		mFiltersBtn.performClick();
		return true;
	}

	@Override
	public boolean onMenuKeyPressed() {
		mFrameManager.toggleFrame(mMainMenuFrame);
		return true;
	}

	@Override
	public boolean onBackKeyPressed() {
		// Back is consumed only when the manager actually shrank its fixed frame.
		return mFrameManager.shrinkFixedFrame();
	}

	@Override
	public void onFixedFrameOpen(final ExpandableFrame frame) {
                // Opening reminders clears the active programme and binds a fresh adapter; the
                // message shows when the reminder map is null or empty.
                StaticsHelper.activeProgramme = null;
		final View remindersBg = frame.findViewById(R.id.reminders_table_bg);
		final View remindersMsg = frame.findViewById(R.id.epg_reminders_msg);
		TwoWayView remindersTable = (TwoWayView) frame.findViewById(R.id.epg_reminders_table);
		remindersTable.setAdapter(new EPGRemindersAdapter(this, EPGData.reminderMap,
                                  R.layout.epg_item_details_reminder, remindersBg, remindersMsg));
		if (EPGData.reminderMap != null) {
			remindersMsg.setVisibility(EPGData.reminderMap.size() > 0 ? View.GONE : View.VISIBLE);
		} else {
			remindersMsg.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onFixedFrameClosed(ExpandableFrame frame) {
		TwoWayView remindersTable = (TwoWayView) frame.findViewById(R.id.epg_reminders_table);
		// Closing binds an empty ReminderMap so the panel holds no reminder rows while hidden.
		remindersTable.setAdapter(new EPGRemindersAdapter(this, new ReminderMap(
				new ArrayList<>()), R.layout.epg_item_details_reminder, frame.findViewById(R.id.reminders_table_bg), null));
	}

        

	/**
	 * Only redraws; does not refilter or rebuild adapter data.
	 */
	public void refreshEPG() {
		((EPGAdapter) mEPGTable.getAdapter()).notifyDataSetChanged();
        }
    
	public void refreshEPG(Day d) {
		((EPGAdapter) mEPGTable.getAdapter()).notifyDataSetChanged(d);
        }
         
	 /**
	  * Rebuilds adapter data, applies filters, then redraws; the count call's result is not used.
	  */
	 public void refreshEPGBottomsUP() {
		((EPGAdapter) mEPGTable.getAdapter()).prepareData();

           ((EPGAdapter) mEPGTable.getAdapter()).getCount();
		filterProgrammes();
                refreshEPG();
	}

         /**
          * Same as above, but the final redraw is for day d only.
          */
         public void refreshEPGBottomsUP(Day d) {
		((EPGAdapter) mEPGTable.getAdapter()).prepareData();

           ((EPGAdapter) mEPGTable.getAdapter()).getCount();
		filterProgrammes();
                refreshEPG(d);
	}
	

	@Override
	protected void onPause() {
		try {
			// Saves the search text for the next instance, falling back to empty on failure.
			searchTerm = String.valueOf(mSearch.getText());
		} catch (Exception e) {
			searchTerm = "";
		}
		super.onPause();
	}

	

	@Override
	protected void onDestroy() {
		try {
			searchTerm = String.valueOf(mSearch.getText());
		} catch (Exception e) {
			searchTerm = "";
		}
                // Clearing the table makes a pending switchDay look it up again; the clock stops
                // and, in load-only-one mode, a non-today day's data is discarded.
                mEPGTable = null;
		timeThread.interrupt();
		if (mCurrentDay != mToday && App.loadOnlyOne()) {
			EPGData.removeDataForDay(mCurrentDay);
		}
                StaticsHelper.activeProgramme = null;
	        StaticsHelper.usedView = null; 
		super.onDestroy();
	}

        @Override
        protected void onStart() {
          // Except during the collectingDays window after onCreate, returning resets both days to
          // today, rebuilds the days selector and refreshes the grid for today.
          if(!collectingDays){
          mCurrentDay = mToday = Utilities.getTodaysDay(); 
          if(mEPGTable!=null){
          setupDaysSelector();
          refreshEPGBottomsUP(mToday);
	  }
          } 
          super.onStart();
        }

}
