/*
 * Holds one flag that Gson sets; it stays false when the JSON omits enabled.
 */
package com.obdaro.android.mln.session.adobe.analytics;

/**
 * The ADOBE_METRICS_CONFIG setting, read with Gson: {"enabled": true}.
 */
public class AdobeSettingConfig {
    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }
}
