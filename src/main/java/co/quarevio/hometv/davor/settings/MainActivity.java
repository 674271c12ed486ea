/*
 * The settings screen fills three checkboxes and two radio groups from KeyValueStorage, building
 * the radio options from Data.bitrates and Data.languages. Each change is written back to storage,
 * and then sendSettings pushes the whole stored set to the server. Labels come from L10N and are
 * set again in onResume and after a language change. Logout ends the server session, clears the
 * stored app data and restarts LoginActivity in a new task.
 */
package co.quarevio.hometv.davor.settings;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import co.quarevio.hometv.AppData;
import co.quarevio.hometv.L10N;
import co.quarevio.hometv.R;
import co.quarevio.hometv.activity.BaseActivity;
import co.quarevio.hometv.activity.LoginActivity;
import co.quarevio.hometv.application.App;
import co.quarevio.hometv.rest.SpectarRestClient;
import co.quarevio.hometv.utilities.Bitrate;
import co.quarevio.hometv.utilities.KeyValueStorage;
import co.quarevio.hometv.utilities.Language;
import co.quarevio.hometv.widget.Data;
import co.quarevio.hometv.widget.base.SelectorMenu;

import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * Settings screen: the user's profile, the playback, notification and language settings, the help
 * and legal texts, and logout. Each change is stored and sent to the server at once.
 */
public class MainActivity extends BaseActivity {

	/**
	 * Used only to log a failed settings update.
	 */
	private static final String TAG = "HomeTV Settings";

	private KeyValueStorage mStorage;

	private CheckBox mData3g;
	private CheckBox mPush;
	private CheckBox mFullscreen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		// Every setting read and written by this screen goes through this shared storage.
		mStorage = App.getStorage();

		setupActivitySelector((SelectorMenu) findViewById(R.id.main_menu));

		mData3g = (CheckBox) findViewById(R.id.settings_data3g);
		mData3g.setChecked(mStorage.readBoolean("data3g", false));
		// The server decides whether playback over mobile networks may be changed.
		mData3g.setEnabled(!mStorage.readBoolean("data3g_readonly", false));
		mPush = (CheckBox) findViewById(R.id.settings_push);
		mPush.setChecked(mStorage.readBoolean("push-notifications", true));
		mFullscreen = (CheckBox) findViewById(R.id.settings_fullscreen);
		mFullscreen.setChecked(mStorage.readBoolean("forceFullscreen", false));

		// One listener serves all three boxes and stores the state of all three, not just the one
		// that changed, so storage always matches the boxes before sendSettings reads it back.
		final CompoundButton.OnCheckedChangeListener onChecked = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				mStorage.storeBoolean("data3g", mData3g.isChecked());
				mStorage.storeBoolean("push-notifications", mPush.isChecked());
				mStorage.storeBoolean("forceFullscreen", mFullscreen.isChecked());
				sendSettings();
			}
		};
		// The listeners are attached after the stored states are applied above, so restoring those
		// states neither stores nor sends anything.
		mData3g.setOnCheckedChangeListener(onChecked);
		mPush.setOnCheckedChangeListener(onChecked);
		mFullscreen.setOnCheckedChangeListener(onChecked);

		final RadioGroup bitrates = (RadioGroup) findViewById(R.id.settings_bitrates);
		// When no bitrate has the stored value, for example the default 0, no option is checked.
		final long bitrate = mStorage.readLong("bitrate", 0);
		for (final Bitrate b : Data.bitrates) {
			final RadioButton option = new RadioButton(this);
			option.setText(b.qualityLevel.name() + " (" + b.value + " " + b.unit + ")");
			option.setTag(b);
			bitrates.addView(option);
			// This runs before the group's listener is set, so checking the stored choice sends
			// nothing. If several bitrates share the stored value, the group keeps only the last
			// one checked.
			option.setChecked(b.value == bitrate);
		}
		bitrates.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The button's tag is its Bitrate, so the checked id leads back to the value that
				// is stored.
				mStorage.storeLong("bitrate", ((Bitrate) group.findViewById(checkedId).getTag()).value);
				sendSettings();
			}
		});

		final RadioGroup languages = (RadioGroup) findViewById(R.id.settings_languages);
		final String appLang = mStorage.readString("app-lang", "en");
		for (final Language language : Data.languages) {
			final RadioButton option = new RadioButton(this);
			option.setText(language.languageCode);
			option.setTag(language);
			languages.addView(option);
			// With no stored language, the option whose code is "en" is checked.
			option.setChecked(language.languageCode.equals(appLang));
		}
		languages.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				final String langCode = ((Language) group.findViewById(checkedId).getTag()).languageCode;
				// This is stored before sendSettings runs because the update request reads the
				// language from storage and not from its arguments.
				mStorage.storeString("app-lang", langCode);
				L10N.selectLanguage(langCode);
				// Labels are set again after selectLanguage so the screen switches to the new
				// language at once.
				setLabels();
				sendSettings();
			}
		});

		((TextView) findViewById(R.id.settings_help)).setText(AppData.helpData);
		((TextView) findViewById(R.id.settings_legal)).setText(AppData.legalData);

		findViewById(R.id.settings_logout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logout is sent with the current session id, before that id is cleared below. The
				// plain handler ignores the answer.
				SpectarRestClient.User.logout(AppData.sessionId, new AsyncHttpResponseHandler());
				AppData.removeFromStorage();
				// LoginActivity identifies the device again when it finds no session after a logout.
				AppData.sessionId = null;
				LoginActivity.calledFromLogout = true;

				final Intent intent = new Intent(App.getContext(), LoginActivity.class);
				// Starting from the application context needs NEW_TASK. CLEAR_TASK drops the
				// existing back stack, so Back cannot return to this screen.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
			}
		});
	}

	/**
	 * The profile may have been refreshed since the screen was created, so labels and values are
	 * set each time it shows.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		setLabels();
	}

	private void setLabels() {
		((TextView) findViewById(R.id.menu_caption)).setText(L10N.getTarget("settings/lbl_title", "Postavke"));

		// A missing profile value reads as "", so the row shows only the label and colon.
		setRow(R.id.settings_name, L10N.getTarget("settings/lbl_name", "Ime"), mStorage.readString("name", ""));
		setRow(R.id.settings_surname, L10N.getTarget("settings/lbl_surname", "Prezime"), mStorage.readString("surname", ""));
		setRow(R.id.settings_email, L10N.getTarget("settings/lbl_email", "E-mail"), mStorage.readString("email", ""));
		setRow(R.id.settings_username, L10N.getTarget("settings/lbl_username", "Korisničko ime"), mStorage.readString("username", ""));
		setRow(R.id.settings_subscriber_id, L10N.getTarget("settings/lbl_subscriber_id", "Pretplatnički broj"), mStorage.readString("subscriberId", ""));
		setRow(R.id.settings_expiration, L10N.getTarget("settings/lbl_subscription_expiration", "Pretplata vrijedi do"), mStorage.readString("subscriptionExpirationDate", ""));
		// With 2 active devices and a limit of 5 this shows "2 / 5". With neither stored it shows
		// " / ".
		setRow(R.id.settings_devices, L10N.getTarget("settings/lbl_devices", "Aktivni uređaji"), mStorage.readString("activeDevices", "") + " / " + mStorage.readString("maxAllowedDevices", ""));
		setRow(R.id.settings_rating, L10N.getTarget("settings/lbl_rating", "Dobna granica"), mStorage.readString("rating", ""));

		mData3g.setText(L10N.getTarget("settings/lbl_data3g", "Reprodukcija putem mobilne mreže"));
		((TextView) findViewById(R.id.settings_bitrate_label)).setText(L10N.getTarget("settings/lbl_bitrate", "Kvaliteta prijenosa"));
		mPush.setText(L10N.getTarget("settings/lbl_push_notifications", "Obavijesti"));
		((TextView) findViewById(R.id.settings_language_label)).setText(L10N.getTarget("settings/lbl_language", "Jezik"));
		mFullscreen.setText(L10N.getTarget("settings/lbl_fullscreen", "Slika preko cijelog zaslona"));
		((TextView) findViewById(R.id.settings_help_label)).setText(L10N.getTarget("settings/lbl_help", "Pomoć"));
		((TextView) findViewById(R.id.settings_legal_label)).setText(L10N.getTarget("settings/lbl_legal", "Pravne napomene"));
		((TextView) findViewById(R.id.settings_logout)).setText(L10N.getTarget("settings/lbl_logout", "Odjava"));
	}

	/**
	 * Each row is rendered as "label: value" in the given TextView.
	 */
	private void setRow(int id, String label, String value) {
		((TextView) findViewById(id)).setText(label + ": " + value);
	}

	/**
	 * Sends every setting the server keeps, as stored; the language is read from storage by the
	 * request itself.
	 */
	private void sendSettings() {
		// profileId must hold a decimal number, because parseLong throws otherwise. The defaults
		// match the ones used in onCreate, so an unset value is sent as it is shown.
		SpectarRestClient.User.update(AppData.sessionId, AppData.accessToken, Long.parseLong(AppData.profileId),
				mStorage.readBoolean("data3g", false), mStorage.readLong("bitrate", 0),
				mStorage.readBoolean("push-notifications", true), mStorage.readBoolean("forceFullscreen", false),
				new AsyncHttpResponseHandler() {
					@Override
					public void onFailure(Throwable error, String content) {
						// A failure is only logged. The new value stays stored locally.
						Log.e(TAG, "Error updating settings: " + error);
					}
				});
	}
}
