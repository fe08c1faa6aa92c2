/*
 * Stand-in for the maker's paywall library (com.obdaro.paywall), which is not served.
 */
package com.obdaro.paywall;

public interface Paywall {
    PaywallStatus getStatus();
}
