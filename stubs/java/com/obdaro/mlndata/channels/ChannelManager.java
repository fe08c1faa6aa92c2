/*
 * Stand-in for the maker's data library (com.obdaro.mlndata), which is not served: the channels
 * that the app knows and the user's push setting of each, as read from weather.json.
 */
package com.obdaro.mlndata.channels;

import java.util.List;
import java.util.Map;

public class ChannelManager<T> {
    private List<T> channels;
    private Map<String, ChannelConfig> configs;

    public List<T> getAllChannels() {
        return channels;
    }

    public ChannelConfig getConfig(String channelId) {
        return configs.get(channelId);
    }

    public static class ChannelConfig {
        private boolean userPush;

        public boolean isUserPush() {
            return userPush;
        }
    }
}
