/*
 * Stand-in for the maker's paywall library (com.obdaro.paywall), which is not served: reads the
 * paywall config, {"enabled": true}, when its status is asked for. No config means no paywall; a
 * malformed one throws.
 */
package com.obdaro.paywall;

import com.google.common.base.Strings;
import com.google.gson.Gson;

import java.io.File;

public class PaywallService implements Paywall {
    private final String mConfig;

    /**
     * The storage folder is where the maker's service keeps reader state; this one keeps none.
     */
    public PaywallService(String config, File storage) {
        mConfig = config;
    }

    @Override
    public PaywallStatus getStatus() {
        if (Strings.isNullOrEmpty(mConfig)) {
            return new PaywallStatus(false);
        }
        return new Gson().fromJson(mConfig, PaywallStatus.class);
    }
}
