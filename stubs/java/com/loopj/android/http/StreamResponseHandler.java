/*
 * Stand-in for com.loopj.android.http.StreamResponseHandler, which no served release of
 * android-async-http has. The app names it only in RestClient.download, which nothing calls:
 * a plain AsyncHttpResponseHandler that the client can be handed.
 */
package com.loopj.android.http;

public class StreamResponseHandler extends AsyncHttpResponseHandler {
}
