/*
 * Mutable holder for one channel row: Item fills it from channel and programme data, and
 * MyListAdapter draws its icon.
 */
package co.quarevio.hometv.davor;

public class MyListItem {
	public String icon;
	public String start;
	public String end;
	public String title = null;
	public int weight;
	public String streamUrl;
	public long channelId;
	public String rating;
	public boolean hide;
	public float aspectRatio;
	public String channelRating;
	public String channelName;
}
