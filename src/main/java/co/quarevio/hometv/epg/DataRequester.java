/*
 * Callback that is handed a requested ChannelMap, as in RecommendedChannelsHelper.
 */
package co.quarevio.hometv.epg;

public interface DataRequester {
    public void onDataObtained(ChannelMap channelMap);
}
