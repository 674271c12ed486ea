/*
 * Wraps a REST call as a static method found by reflection, together with its argument list, so
 * the call can be made later, served from a cache or reissued. A caller builds it with forAction,
 * withParams, withHandler and optionally cachedBy, then calls execute. execute answers from the
 * caching service's stored response when one is present. Otherwise it appends a response handler
 * to the arguments and invokes the static method.
 */
package co.quarevio.hometv.rest;

import android.util.Log;

import co.quarevio.hometv.cache.ResponseData;
import co.quarevio.hometv.cache.SpectarDataService;
import co.quarevio.hometv.rest.response.RecyclingResponseHandler;
import co.quarevio.hometv.utilities.Utilities;
import co.quarevio.hometv.utilities.Value;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings("unused")
public final class APIRequest {
    private final static String TAG = "APIRequest";

    /**
     * These are holders rather than plain fields, so the copy registered in cachedBy shares them.
     * A later withParams call updates the arguments seen by both.
     */
    private Value<Method> mRequestMaker = new Value<Method>();
    private Value<List<Object>> mRequestArgs = new Value<List<Object>>();
    private Value<ResponseData> mCachedResponse;
    private SpectarDataService mCachingService;
    private AsyncHttpResponseHandler handleOnce;

    private String mURL;
    private RecyclingResponseHandler mResponseHandler;

    /**
     * Shares the caller's holders instead of copying them; cachedBy uses this for the registered
     * copy.
     */
    private APIRequest(Value<Method> m, Value<List<Object>> args, String url) {
        mRequestMaker = m;
        mRequestArgs = args;
        mURL = url;
    }

    /**
     * execute passes the handler as the final argument, so the named static method must take the
     * params followed by a response handler.
     */
    private APIRequest(Class<?> cls, String action, String url) {
        mURL = url;
        mRequestMaker.set(Utilities.getStaticMethod(cls, action));
    }

    public static APIRequest forAction(Class<?> cls, String action, String url) {
        return new APIRequest(cls, action, url);
    }

    public void setResponseHandler(AsyncHttpResponseHandler responseHandler) {
        handleOnce = responseHandler;
    }

    public APIRequest withHandler(RecyclingResponseHandler responseHandler) {
        mResponseHandler = responseHandler;
        return this;
    }

    /**
     * Replaces the whole argument list. Order must match the static method's parameters before the
     * trailing handler.
     */
    public APIRequest withParams(Object... objects) {
        mRequestArgs.set(new ArrayList<Object>(Arrays.asList(objects)));
        return this;
    }

    /**
     * Minutes become milliseconds; e.g. 5 gives 300000. With a null service the request stays
     * uncached and execute always invokes the method.
     */
    public APIRequest cachedBy(SpectarDataService service, int minutes) {
        if (service != null) {
            mCachingService = service;
            mCachedResponse = mCachingService.registerRequest(new APIRequest(mRequestMaker, mRequestArgs, mURL), minutes * 60 * 1000);
        }

        return this;
    }

    /**
     * Returns true once a cached answer is delivered or the method has been invoked. Returns false
     * when the null check fails or the invocation throws.
     */
    public boolean execute() {
        if (!Utilities.eachNotNull(mRequestMaker, mRequestArgs)) {
            return false;
        }

        if (mCachingService != null && mCachedResponse != null && !mCachedResponse.isNull()) {
            ResponseData resp = mCachedResponse.get().deepClone();
            // Timestamps are in seconds and are logged as minutes; e.g. a delta of 90 logs "1.50".
            long delta = System.currentTimeMillis() / 1000 - resp.timestamp;
            Log.d(TAG, "Request is responded from response cache. (delta = " + String.format("%.2f", delta / 60F) + " min.)");
            // As below, a one-off handleOnce takes precedence over the recycling handler.
            AsyncHttpResponseHandler handler = handleOnce != null ? handleOnce : mResponseHandler;
            if (resp.isValid()) {
                handler.onSuccess(resp.statusCode, resp.headers, resp.content);
            } else {
                handler.onFailure(resp.error, resp.content);
            }

            return true;
        }

        // The recycling handler is given the method and arguments of this call even when
        // handleOnce will be the one passed.
        if (mResponseHandler != null) {
            mResponseHandler.setRequestMaker(mRequestMaker.get());
            mResponseHandler.setRequestArgs(mRequestArgs.get());
        }

        // Final argument list: the params, then exactly one handler, preferring handleOnce.
        List<Object> invokeParamsList = new ArrayList<Object>() {{
            addAll(mRequestArgs.get());
            if (handleOnce != null) {
                add(handleOnce);
            } else {
                add(mResponseHandler);
            }
        }};

        try {
            Object[] invokeParams = Utilities.spreadList(invokeParamsList, Object.class);
            // A null target works because the method is static.
            mRequestMaker.get().invoke(null, invokeParams);
            return true;

        } catch (Exception e) {
            Log.e(TAG, "Error while invoking request maker: " + e);
            return false;
        }
    }

    public String getUrl() {
        return mURL;
    }
}
