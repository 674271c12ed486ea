/*
 * Wraps AsyncHttpClient. It prefixes relative paths with a base URL and serialises request objects
 * to XML with Simple XML's Persister for POST and PUT bodies. RequestParams are written as
 * key/value path segments instead of a query string. Each verb method builds the URL and passes
 * it, with the handler, to the client. Results arrive asynchronously through the handler, so a
 * true return only means the request was queued.
 */
package co.quarevio.hometv.rest;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.RequestParamsAccess;
import com.loopj.android.http.StreamResponseHandler;

import java.io.StringWriter;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

class RestClient {
    protected static final String TAG = "RestClient";

    private AsyncHttpClient mClient;
    private Serializer mXMLSerializer;

    protected String mBaseUrl;
    protected Context mContext;

    public RestClient(Context context, String baseUrl, int maxRetries) {
        mXMLSerializer = new Persister();
        mClient = new AsyncHttpClient();
        mContext = context;
        mBaseUrl = baseUrl;
        setMaxRetries(maxRetries);
    }

    /**
     * The new client is created without setMaxRetries being called again.
     */
    public void reinitClient() {
        mClient = new AsyncHttpClient();
    }

    /**
     * Removes "client_api.php" wherever it occurs; e.g. base "host/api/client_api.php" gives
     * "host/api/".
     */
    public String getAPIUrl() {
        return mBaseUrl.replace("client_api.php", "");
    }

    /**
     * Plain concatenation with no slash handling, so the relative url must supply any separator.
     */
    private String getCompleteUrl(String url) {
        return mBaseUrl + url;
    }

    // method: 0 = POST, 1 = PUT
    @SuppressWarnings("unused")
    private <T> boolean xmlRestRequest(int method, String url, T requestXml, AsyncHttpResponseHandler responseHandler) {
        // If serialisation fails, this logs, returns false and sends nothing.
        HttpEntity xmlEntity;

        StringWriter writer = new StringWriter();
        try {
            mXMLSerializer.write(requestXml, writer);
            xmlEntity = new StringEntity(writer.toString(), "UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "Error creating REST http request: " + e.toString());
            return false;
        }

        boolean status;
        // Codes other than 0 (POST) and 1 (PUT) send nothing and return false.
        switch (method) {
            case 0:
                Log.d(TAG, "HTTP POST " + url);
                Log.d(TAG, writer.toString());
                mClient.post(mContext, url, xmlEntity, "application/xml; charset=UTF-8", responseHandler);
                status = true;
                break;
            case 1:
                Log.d(TAG, "HTTP PUT " + url);
                Log.d(TAG, writer.toString());
                mClient.put(mContext, url, xmlEntity, "application/xml; charset=UTF-8", responseHandler);
                status = true;
                break;
            default:
                status = false;
        }
        return status;
    }

    public void setMaxRetries(int retries) {
        // 1500 ms is the library's own pause between retries.
        mClient.setMaxRetriesAndTimeout(retries, 1500);
    }

    /**
     * Unlike the verb methods, download and head use the url as given, without the base prefix.
     */
    public void download(String url, StreamResponseHandler responseHandler){
        mClient.get(url, responseHandler);
    }

    public void head(String url, AsyncHttpResponseHandler responseHandler){
        mClient.head(url, responseHandler);
    }

    public <T> boolean post(String url, T xml, AsyncHttpResponseHandler responseHandler) {
        return xmlRestRequest(0, getCompleteUrl(url), xml, responseHandler);
    }

    /**
     * The params go into the path while the XML object is still sent as the body.
     */
    public <T> boolean post(String url, RequestParams params, T xml, AsyncHttpResponseHandler responseHandler) {
        url = getUrlWithSlashedParams(getCompleteUrl(url), params);
        return xmlRestRequest(0, url, xml, responseHandler);
    }

    /**
     * Sends no body; the params appear only as path segments.
     */
    public <T> void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        url = getUrlWithSlashedParams(getCompleteUrl(url), params);
        mClient.post(url, responseHandler);
    }

    public <T> boolean put(String url, T xml, AsyncHttpResponseHandler responseHandler) {
        return xmlRestRequest(1, getCompleteUrl(url), xml, responseHandler);
    }

    public <T> boolean put(String url, RequestParams params, T xml, AsyncHttpResponseHandler responseHandler) {
        url = getUrlWithSlashedParams(getCompleteUrl(url), params);
        return xmlRestRequest(1, url, xml, responseHandler);
    }

    public <T> void delete(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        url = getUrlWithSlashedParams(getCompleteUrl(url), params);
        mClient.delete(url, responseHandler);
    }

    /** HTTP GET request
     * @param url url relative to the base url
     * @param params list of parameters appended as url path segments
     * @param responseHandler Handles the answer of the request
     */
    public <T> void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        url = getCompleteUrl(url);
        // This log line is written before the param segments are appended.
        Log.d(TAG, "HTTP GET " + url);
        url = getUrlWithSlashedParams(url, params);
        mClient.get(url, responseHandler);
    }

    public <T> void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler, boolean completeUrl) {
        // A completeUrl of true means url is already absolute and is used as given.
        if (!completeUrl)
            url = getCompleteUrl(url);
        Log.d(TAG, "HTTP GET " + url);
        url = getUrlWithSlashedParams(url, params);
        mClient.get(url, responseHandler);
    }

    @SuppressWarnings("StringBufferReplaceableByString")
    private String getUrlWithSlashedParams(String baseUrl, RequestParams params) {
        // With null params the base is returned unchanged, without the trailing slash added below.
        if (params == null)
            return baseUrl;

        if(!baseUrl.endsWith("/")) {
            baseUrl+="/";
        }

        StringBuilder builder = new StringBuilder(baseUrl);
        List<BasicNameValuePair> pairs = RequestParamsAccess.getParamsList(params);

        for (BasicNameValuePair pair : pairs) {
            String key = pair.getName();
            String value = pair.getValue();
            // Pairs whose value is "null" or "0" are dropped; e.g. base "epg" with id=5 and page=0
            // gives "epg/id/5/".
            if (!"null".equals(value) && !"0".equals(value))
                builder.append(key).append("/").append(value).append("/");
        }

        String url = builder.toString();
        // Drops the final slash, so "epg/id/5/" becomes "epg/id/5". If every pair was dropped, the
        // slash added above is removed, so "epg" with page=0 returns "epg".
        return url.substring(0, url.length() - 1);
    }
}
