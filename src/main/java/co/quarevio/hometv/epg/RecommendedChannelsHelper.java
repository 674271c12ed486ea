package co.quarevio.hometv.epg;

import co.quarevio.hometv.rest.xml.Channel;

import java.util.ArrayList;

/**
 * Channels for the home tiles and the player's channel list: the EPG channels, each showing its
 * today's programmes.
 */
public class RecommendedChannelsHelper {

    /**
     * Answers on the main thread with the loaded EPG's channels; while the EPG is being loaded,
     * once it is (EPGService keeps only the last such request).
     */
    public static void getDataAsync(final DataRequester requester) {
        EPGService.getSelf().getDataAsync(new DataRequester() {
            @Override
            public void onDataObtained(ChannelMap channelMap) {
                requester.onDataObtained(recommend(channelMap));
            }
        });
    }

    /**
     * The channels of the map with their today's list as programmes; empty for no map.
     */
    public static ChannelMap recommend(ChannelMap channelMap) {
        ArrayList<Channel> channels = new ArrayList<Channel>();
        if (channelMap != null) {
            for (Channel channel : channelMap.values()) {
                channel.programmes = channel.todayProgrammes;
                channels.add(channel);
            }
        }
        return new ChannelMap(channels);
    }
}
