/*
 * Stand-in for the maker's paywall library (com.obdaro.paywall), which is not served: the
 * service's status, or a disabled one when the service fails.
 */
package com.obdaro.paywall;

import timber.log.Timber;

public class FailSafePaywall implements Paywall {
    private final PaywallService mService;

    public FailSafePaywall(PaywallService service) {
        mService = service;
    }

    @Override
    public PaywallStatus getStatus() {
        try {
            return mService.getStatus();
        } catch (RuntimeException e) {
            Timber.w(e, "Paywall config unreadable, paywall disabled");
            return new PaywallStatus(false);
        }
    }
}
