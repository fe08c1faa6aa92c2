/*
 * Stand-in for the maker's paywall library (com.obdaro.paywall), which is not served: whether the
 * paywall is on. It says nothing of whether a reader has paid.
 */
package com.obdaro.paywall;

public class PaywallStatus {
    private boolean enabled;

    public PaywallStatus(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isPaywallEnabled() {
        return enabled;
    }
}
