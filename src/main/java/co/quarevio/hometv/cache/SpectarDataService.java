/*
 * Keeps one shared Value holder per request URL, so repeated registrations of the same endpoint
 * share a single cached response. The running service publishes itself through a static field that
 * onCreate sets and onDestroy clears, so getInstance returns null before creation and after
 * destruction. registerRequest attaches a caching response handler only when a URL is first seen.
 * deleteCache forgets every URL, so the next registration of a URL gets a fresh holder.
 */
package co.quarevio.hometv.cache;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import co.quarevio.hometv.rest.APIRequest;
import co.quarevio.hometv.utilities.UniqueList;
import co.quarevio.hometv.utilities.Value;

import java.util.HashMap;
import java.util.Map;

public class SpectarDataService extends Service
{
  private static SpectarDataService self;
  private Handler handler = new Handler();
	private UniqueList<String> endpoints = new UniqueList<String>();
	private Map<String, Value<ResponseData>> responses = new HashMap<String, Value<ResponseData>>();
  private final static String TAG = "SpectarDataService";
  
  public static SpectarDataService getInstance()
  {
    return self;
  }


  @Override
	public void onCreate() {
    self = this;
    Log.d(TAG, "(1) Service created");
    super.onCreate();
  }


  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Not restarted by the system if it is killed; callers reach it through getInstance rather
    // than by binding.
    return START_NOT_STICKY;
  }
  

  @Override
  public void onDestroy() {
    self = null;
    handler = null;
    Log.d(TAG, "(0) Service destroyed");
    super.onDestroy();
  }


  @Override
	public IBinder onBind(Intent intent)
  {
		return null;
	}
  
	public Value<ResponseData> registerRequest(APIRequest request, long repeatInterval) {
		String url = request.getUrl();
    Value<ResponseData> response;
    
		// The first branch runs only when add reports the URL as new; otherwise the existing
		// holder is returned and the request gets no handler.
		if (endpoints.add(url)) {
      response = new Value<ResponseData>();
      responses.put(url, response);
			request.setResponseHandler(CachingHttpResponseHandler.cacheIn(response));
      Log.i(TAG, "Request for \"" + url + "\" added to cache!");
		} else {
			Log.i(TAG, "Request for \"" + url + "\" is already registered");
      response = responses.get(url);
		}
		
		return response;
	}

  public void deleteCache()
  {
    // Both collections are cleared together so a URL is never listed without a holder.
    responses.clear();
    endpoints.clear();
  }
}
