/*
 * Gson fills both fields from the manager and state objects of weather.json in
 * MobileLocalNews.onCreate. Nothing here sets them any other way, so each getter returns null when
 * the file omits that object.
 */
package com.obdaro.android.mln.app.injection;

import com.obdaro.android.mln.app.data.CurrentWeatherState;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;

/**
 * The weather channels and the current weather state, read with Gson from weather.json.
 */
public class WeatherModule {
    private ChannelManager<WeatherContentChannel> manager;
    private CurrentWeatherState state;

    public ChannelManager<WeatherContentChannel> getManager() {
        return manager;
    }

    public CurrentWeatherState getState() {
        return state;
    }
}
