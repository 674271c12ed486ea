/*
 * Periodically fetches the user profile over REST and spreads it into key-value storage and static
 * state: ratings, PINs, language, filters, packages and display flags. Unlike the reminder
 * updater, it sends the request on the run at creation too. Each successful response overwrites
 * the stored values with what the server returned.
 */
package co.quarevio.hometv;

import android.util.Log;

import co.quarevio.hometv.application.App;
import co.quarevio.hometv.epg.FiltersHelper;
import co.quarevio.hometv.rest.SpectarRestClient;
import co.quarevio.hometv.rest.response.XMLResponseHandler;
import co.quarevio.hometv.rest.xml.ProfileResponse;
import co.quarevio.hometv.service.BackgroundService;
import co.quarevio.hometv.utilities.KeyValueStorage;
import co.quarevio.hometv.widget.SpectarData;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;

public class UserDataUpdater extends BackgroundService {
	private static final int REPEAT_DELAY_DEFAULT = 15; // 15 minutes
	/**
	 * Read once at class load; the default of 15 yields a repeat every 900000 ms.
	 */
	private static final int REPEAT_DELAY = App.getStorage()
			.readInteger("user-profile-refresh-interval", REPEAT_DELAY_DEFAULT);
	
	/**
	 * Captured when the service object is built and used later inside the response callback.
	 */
	private KeyValueStorage storage = App.getStorage();
	/* *********** *
	 *  Overrides  *
	 * *********** */
	
	@Override
	protected long getRepeatDelay() {
		return REPEAT_DELAY * 60 * 1000; // in minutes
	}

	@Override
	protected void run(boolean onCreate) {
			
			SpectarRestClient.User.profile(
				AppData.sessionId, 
				AppData.accessToken, 
				new XMLResponseHandler<ProfileResponse>(ProfileResponse.class){
					
					@Override
					public void onFailure(Throwable error, String content){
						Log.e("RestClient", "Error obtaining profile info: "+error);
						Log.e("RestClient", "Server responded with: "+content);
						// Compares exact classes, so a subclass of HttpResponseException is not
						// handled here. Only an HTTP 406 status forwards the response body to
						// onSuccessWithError, with -1 as the status code.
						if (HttpResponseException.class.equals(error.getClass())){
							if (HttpStatus.SC_NOT_ACCEPTABLE == ((HttpResponseException)error).getStatusCode()){
								onSuccessWithError(content, - 1);
							}
						}
					}

					@Override
					public void onSuccessWithData(ProfileResponse data) {
		
						storage.storeString ("subscriptionExpirationDate", data.subscriptionExpirationDate);
						// Stored as epoch milliseconds and only when present, so an older stored
						// value survives a response that lacks it.
						if (data.profileUpdateDate != null){
							storage.storeLong   ("profileUpdatedAt", data.profileUpdateDate.getTime());
						}
						storage.storeString ("maxAllowedDevices", data.maxAllowedDevices);
						storage.storeString ("activeDevices", data.activeDevices);
						storage.storeString ("ratingType", data.ratingType);
						storage.storeString ("rating", data.rating);
						storage.storeString ("userRating", data.rating);
						JustData.setRating(data.rating);
						storage.storeString ("subscriberId", data.subscriberId);
						storage.storeString ("subscriberId", data.externalId);
						storage.storeString ("externalId", data.externalId);
						storage.storeString ("username", data.username);
						storage.storeString ("pin", data.pin);
						JustData.pin = data.pin;
						
						storage.storeString ("purchasePin", data.purchasePin);
						JustData.purchasePin = data.purchasePin;
						// The language is stored, assigned to AppData and activated below; when
						// the server sends none, the selection falls back to "en".
						storage.storeString ("app-lang", data.activeLanuage);
						AppData.defaultLanguage = data.activeLanuage;
						storage.storeBoolean("forceFullscreen", data.forceFullscreen() );
						FiltersHelper.setupFilters(data.activeFilters);
						storage.storeBoolean("hidePrograms", data.hidePrograms());
						// setHidePrograms writes the same storage key and also updates the static
						// flag that JustData.hidePrograms uses as its fallback.
						JustData.setHidePrograms(data.hidePrograms());
						
						L10N.selectLanguage( ( data.activeLanuage != null) ? data.activeLanuage : "en" );
						
						Log.d("filters", "got and setuped filters: "+data.activeFilters);
						
						SpectarData.packages = data.packages;
						JustData.setAdultEnable(data.adultEnable);
		
					}
					
					@Override
					public void onSuccessWithError(String errMsg, int statusCode){
						Log.e("RestClient", "Error obtaining profile info: "+errMsg);
					}
				}
			);
	}
	
}
