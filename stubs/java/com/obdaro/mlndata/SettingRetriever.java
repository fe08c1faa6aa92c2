/*
 * Stand-in for the maker's data library (com.obdaro.mlndata), which is not served: the app's
 * settings, a key/value map read from settings.json.
 */
package com.obdaro.mlndata;

import com.google.common.base.Optional;

import java.util.Map;

public class SettingRetriever {
    private final Map<String, String> mSettings;

    public SettingRetriever(Map<String, String> settings) {
        mSettings = settings;
    }

    public Optional<String> getSettingForKey(String key) {
        return Optional.fromNullable(mSettings.get(key));
    }
}
