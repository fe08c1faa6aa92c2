package com.obdaro.android.mln;

/**
 * Written by hand in place of the one an Android build generates.
 */
public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final boolean TEST_MODE = false;
}
