/*
 * Asserts nothing. It passes unless creating the app, or running create, start, resume, pause,
 * stop and destroy, throws; each step reaches the session callbacks.
 */
package com.obdaro.android.mln;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part of a start: Robolectric creates the app from the manifest, then one plain
 * activity goes through its whole lifecycle. Run it as the README says to read the app's log.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void run() {
        Robolectric.buildActivity(Activity.class).setup().pause().stop().destroy();
    }
}
