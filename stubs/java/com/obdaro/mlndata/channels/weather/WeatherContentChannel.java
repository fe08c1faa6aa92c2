/*
 * Stand-in for the maker's data library (com.obdaro.mlndata), which is not served: one weather
 * channel.
 */
package com.obdaro.mlndata.channels.weather;

public class WeatherContentChannel {
    private String name;
    private String channelId;
    private boolean pushEnabled;

    public String getName() {
        return name;
    }

    public String getChannelId() {
        return channelId;
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }

    @Override
    public String toString() {
        return "WeatherContentChannel{" + name + " (" + channelId + ")}";
    }
}
