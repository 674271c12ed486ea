/*
 * Groups a row's start time, title, cover and logo views with the PictureTask objects for its two
 * images.
 */
package co.quarevio.hometv.adapter;

import android.widget.ImageView;

import co.quarevio.hometv.widget.base.TextField;

import com.koushikdutta.urlimageviewhelper.PictureTask;

class ViewHolder
{
	public TextField startTime;
	public TextField programmeTitle;
	public ImageView coverImage;
	public PictureTask coverImageDownload;
	
	public ImageView channelLogo;
	public PictureTask logoImageDownload;
}
