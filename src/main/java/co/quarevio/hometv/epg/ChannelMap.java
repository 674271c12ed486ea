package co.quarevio.hometv.epg;

import co.quarevio.hometv.rest.xml.Channel;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Channels keyed by channel id, in the order the server lists them.
 */
public class ChannelMap extends LinkedHashMap<Long, Channel> {

    public ChannelMap(List<Channel> channels) {
        for (Channel channel : channels) {
            put(channel.id, channel);
        }
    }

    public Channel[] toArray() {
        return values().toArray(new Channel[size()]);
    }
}
