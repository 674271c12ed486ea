/*
 * Not part of android-async-http: RequestParams.getParamsList() is protected in the served
 * 1.4.4, so this class in the library's own package hands the list to the app's RestClient.
 */
package com.loopj.android.http;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public final class RequestParamsAccess {
	private RequestParamsAccess() {
	}

	public static List<BasicNameValuePair> getParamsList(RequestParams params) {
		return params.getParamsList();
	}
}
