/*
 * Callback that is handed a collected ChannelMap.
 */
package co.quarevio.hometv.epg;

public interface DataCollectorListener {
    public void onDataCollected(ChannelMap channelMap);
}
