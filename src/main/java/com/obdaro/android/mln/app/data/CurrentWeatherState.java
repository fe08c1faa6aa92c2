/*
 * Holds the weather channel state that Gson reads from weather.json. The default channel is
 * returned as it is. The channel resolved for the user's location and the channel id the user
 * chose are wrapped as Guava Optionals, which are absent when the JSON leaves them out.
 */
package com.obdaro.android.mln.app.data;

import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.google.common.base.Optional;

/**
 * The default weather channel, and the one found for the user's place and the one the user chose,
 * when there are such.
 */
public class CurrentWeatherState {
    private WeatherContentChannel defaultChannel;
    private WeatherContentChannel resolvedLocationChannel;
    private String userActivatedChannelId;

    public WeatherContentChannel getDefaultChannel() {
        return defaultChannel;
    }

    public Optional<WeatherContentChannel> getResolvedLocationChannel() {
        return Optional.fromNullable(resolvedLocationChannel);
    }

    public Optional<String> getUserActivatedChannelId() {
        return Optional.fromNullable(userActivatedChannelId);
    }
}
