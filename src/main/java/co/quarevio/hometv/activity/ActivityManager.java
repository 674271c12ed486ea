/*
 * Routes top-menu selections to activities through a process-wide singleton. The first activity
 * that asks for the instance becomes the start activity. Every later getInstance call records its
 * caller, so selections and goBack2Start compare against whichever activity asked last. Choosing
 * the player first checks that recommended channels exist and, for the current channel, may demand
 * a PIN before launching.
 */
package co.quarevio.hometv.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import co.quarevio.hometv.L10N;
import co.quarevio.hometv.R;
import co.quarevio.hometv.application.App;
import co.quarevio.hometv.epg.EPGData;
import co.quarevio.hometv.model.ProgrammeItem;
import co.quarevio.hometv.utilities.Utilities;
import co.quarevio.hometv.widget.base.SelectorMenu;

import java.util.HashMap;
import java.util.Map;

public class ActivityManager implements SelectorMenu.SelectionListener {
	
	private static final String TAG = "HomeTV ActivityManager";
	
	private static Class<? extends Activity> sStartActivityClass;
		
	private static ActivityManager sInstance;	
	
	
	// IDs must correspond to organized ones for the main top menu.
	private final static HashMap<Integer, Class<? extends Activity>> activitiesTable
		= new HashMap<Integer, Class<? extends Activity>>() {{

			// Keys are the view ids of the menu buttons; onSelected looks activities up by id and
			// getActivityId looks ids up by activity.
			put(R.id.menu_home_btn, HomeActivity.class);
			put(R.id.menu_player_button, MainActivity.class);
			put(R.id.menu_epg_btn, EPGActivity.class);
			put(R.id.menu_user_btn, co.quarevio.hometv.davor.settings.MainActivity.class);

		}};
	
		
	private Class<? extends Activity> mCallerActivityClass;
	
	
	
	private ActivityManager(Activity startActivity) {
		ActivityManager.sStartActivityClass = startActivity.getClass();
	}
	
	
	
	
	/**
	 * Looks up by exact class, so it returns null for activities not in the table, including
	 * subclasses of listed ones.
	 */
	public static Integer getActivityId(Activity activity) {
		
		for (Map.Entry<Integer, Class<? extends Activity>> e : activitiesTable.entrySet()) {
			if (e.getValue() == activity.getClass()) {
				return e.getKey();
			}
		}
		
		return null;
	}
	
	
	
	public static ActivityManager getInstance(Activity caller){
		// Only the first caller sets the start activity class; later callers never change it.
		if ( sInstance == null ) {
			sInstance = new ActivityManager(caller);
		}
		
		sInstance.mCallerActivityClass = caller.getClass();
		
		return sInstance; 
	}
	
	public boolean goBack2Start() {
		
		// Returns false without navigating when the last caller already is the start activity.
		if (mCallerActivityClass == sStartActivityClass) {
			return false;
		}
		else {
			final Intent intent = new Intent(App.getCurrentActivity(), sStartActivityClass);
								
			App.getCurrentActivity().startActivity(intent);
			
			return true;
		}
	}




	@Override
	public void onSelected(final View selector) {
		final Class<? extends Activity> activityClass = activitiesTable.get(selector.getId());
		
		// Ids not in the table, and a selection of the caller's own activity, do nothing.
		if (activityClass != null) {
			if (mCallerActivityClass != activityClass) {
				if ( activityClass == MainActivity.class ) {

					// With no recommended channels the player is not opened; an error popup is
					// shown instead.
					if (
						(EPGData.recommendedChannelsMap == null || EPGData.recommendedChannelsMap.size() == 0)
						&& App.getCurrentActivity() != null
					) {
						App.getCurrentActivity().showError(
							L10N.getTarget("messages/lbl_popup_error_title", "Upozorenje"),
							L10N.getTarget("epg/lbl_epg_no_results", "Nema dostupnih kanala")
						);
						
						return;
					}
					
					// A negative current channel id, or one absent from the recommended map, skips
					// the PIN checks and starts the player directly below.
					if( 
						! ( MainActivity.getChannelId() < 0 ) && 
						EPGData.recommendedChannelsMap.get( MainActivity.getChannelId() ) != null
					) {
						BaseActivity.PopupCallback callback = new BaseActivity.PopupCallback(){

							@Override
							public void onSuccess() {
								startByClass(activityClass);
							}

							@Override
							public void onFailure() {
								// After a failed or cancelled PIN entry, the menu selection moves
								// back to the home button.
								App.getCurrentActivity().findViewById(R.id.menu_home_btn).setSelected(true);
								App.getCurrentActivity().findViewById(R.id.menu_player_button).setSelected(false);
							}
							
						};
						
						// Adult channels always require the PIN, whatever the programme ratings
						// are.
						if (EPGData.recommendedChannelsMap.get( MainActivity.getChannelId() ).isAdult()) {
							App.getCurrentActivity().enterPin(5, callback);
							return;
						}
	
						try {
							// The callback starts the activity, at once when the ratings are
							// allowed, else after the PIN.
							ProgrammeItem current = Utilities.getFirstProgrammeItem( EPGData.recommendedChannelsMap.get( MainActivity.getChannelId() ).programmes );
							App.getCurrentActivity().enterPin(
								5,
								current == null ? null : current.ageRating,
								EPGData.recommendedChannelsMap.get( MainActivity.getChannelId() ).rating,
								callback
							);
							return;
						} catch (final NullPointerException e) {
							// A NullPointerException from the rating lookup is printed, and the
							// code falls through to start the player without a PIN prompt.
							e.printStackTrace();
						}
					}
				}
				
				startByClass(activityClass);
			}
		}
	}
	
	
	private void startByClass(Class<? extends Activity> activityClass) {
		final Intent intent = new Intent(App.getCurrentActivity(), activityClass);

		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// REORDER_TO_FRONT brings an existing instance of the activity forward instead of stacking
		// a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		
		App.getCurrentActivity().startActivity(intent);
	}
	
}
