/*
 * Stand-in for com.koushikdutta.urlimageviewhelper.PictureTask, which the served
 * UrlImageViewHelper 1.0.4 lacks: the image download that the app's view holders keep.
 */
package com.koushikdutta.urlimageviewhelper;

import android.os.AsyncTask;

public class PictureTask {
	public AsyncTask asyncOperation;
}
