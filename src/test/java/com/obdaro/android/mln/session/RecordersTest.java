/*
 * Checks that events recorded through an MLNSession reach each analytics recorder, and that
 * settings decide which recorders are attached and whether the paywall is on. Each test makes a
 * session from the shared app and records through its event factory. It then reads back what the
 * library classes kept: the Adobe queue and log lines, the Google trackers' hit lists, comScore's
 * ids and foreground flag, and Quantcast's active count. Robolectric drives the activity lifecycle
 * so the foreground and background hooks run. useSettings must be called before the session is
 * made, because the session takes its settings when it is created.
 */
package com.obdaro.android.mln.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.comscore.analytics.comScore;
import com.obdaro.android.mln.session.events.MLNEventFactory;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.quantcast.measurement.service.QuantcastClient;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class RecordersTest extends AppTest {
    /**
     * Records one article view, then one banner rotation. The tests read hits by position, so the
     * screen hit is always first and the event second.
     */
    private void recordStormAndBanner(MLNSession session) {
        MLNEventFactory events = session.getEventFactory();
        session.recordEvent(events.articleView("Storm"));
        session.recordEvent(events.bannerAdRotation("banner-top"));
    }

    @Test
    public void adobeTracksStatesAndActionsWithTheBaseContextData() throws Exception {
        // The assertions read the hits from the ADBMobile log lines, which appear only with debug
        // logging on.
        Config.setDebugLogging(true);
        // Clearing the queue first means the wait below counts only this test's two hits.
        Analytics.clearQueue();
        recordStormAndBanner(MLNSession.getNewInstance(app));
        // The hits may be queued asynchronously, so this polls every 50 ms until two are queued,
        // for at most 100 tries (about 5 s). On time-out it falls through, so the asserts below
        // fail instead of the test hanging.
        for (int i = 0; i < 100 && Analytics.getQueueSize() < 2; i++) {
            Thread.sleep(50);
        }

        // Both the page state and the banner action must carry this shared context data.
        String base = "gnt.&MarketName=gpapermobilebcst3tvweather&ProductName=bcstnewsandroidphone&.gnt";
        List<String> queued = log("ADBMobile");
        assertTrue(queued.stream().anyMatch(hit -> hit.contains(base) && hit.contains("pageName=Storm")));
        // The banner action carries its ad unit in the mln context, and its action name appears
        // URL-encoded in the hit.
        assertTrue(queued.stream().anyMatch(hit -> hit.contains(base)
                && hit.contains("mln.&AdUnit=banner-top") && hit.contains("AMACTION%3ABanner%20Rotation")));
    }

    @Test
    public void bothGoogleAnalyticsTrackersGetScreensAndEvents() {
        // The list is read before the session exists, but GoogleAnalytics returns its one live
        // list, so the list grows as the session adds trackers.
        List<Tracker> trackers = GoogleAnalytics.getInstance(app).getTrackers();
        recordStormAndBanner(MLNSession.getNewInstance(app));

        // The session's trackers are the last two added, admin before partner. Taking them from
        // the end keeps trackers made by earlier tests in this process out of the way.
        Tracker admin = trackers.get(trackers.size() - 2);
        Tracker partner = trackers.get(trackers.size() - 1);
        assertEquals("UA-00000000-1", admin.getTrackingId());
        assertEquals("UA-00000000-2", partner.getTrackingId());
        for (Tracker tracker : new Tracker[] {admin, partner}) {
            // Hit 0 is the article's screen view and hit 1 is the banner event, in the order
            // recordStormAndBanner sends them.
            Map<String, String> screen = tracker.getHits().get(0);
            Map<String, String> event = tracker.getHits().get(1);
            // &cd is the screen name the tracker held when the hit was sent.
            assertEquals("Storm", screen.get("&cd"));
            assertEquals("screenview", screen.get("&t"));
            assertEquals("banner-top", event.get("&el"));
            assertEquals("Banner Rotation", event.get("&ea"));
        }
    }

    @Test
    public void comscoreIsInTheForegroundWhileAnActivityIsResumed() throws Exception {
        // The settings are swapped before getNewInstance because the session reads the comScore id
        // and secret when it is created.
        useSettings("COMSCORE_CLIENT_ID", "2000002", "COMSCORE_PUB_SEC", "other-secret");
        MLNSession.getNewInstance(app);
        assertEquals("2000002", comScore.getCustomerC2());
        assertEquals("other-secret", comScore.getPublisherSecret());

        // setup() runs create, start and resume, so the recorders see the app enter the
        // foreground.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(comScore.isInForeground());
        // Pausing alone must take comScore out of the foreground, without a stop.
        activity.pause();
        assertFalse(comScore.isInForeground());
    }

    @Test
    public void quantcastStartsAndStopsWithTheActivity() {
        // Quantcast's count is process-wide, so the test compares against the count taken here
        // rather than against zero.
        int active = QuantcastClient.getActiveCount();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertEquals("example-quantcast-key", QuantcastClient.getApiKey());
        assertEquals(active + 1, QuantcastClient.getActiveCount());
        // The count must return to its earlier value once the activity is paused and stopped.
        activity.pause().stop();
        assertEquals(active, QuantcastClient.getActiveCount());
    }

    @Test
    public void settingsDecideWhichRecordersAreAttached() throws Exception {
        // These settings leave each recorder except the admin tracker switched off. The partner id
        // is empty, the comScore secret is missing though a client id is set, Adobe's config
        // disables it, and there is no Quantcast id.
        useSettings("GOOGLE_ANALYTICS_NATIVE_PARTNER", "", "COMSCORE_CLIENT_ID", "3000003",
                "COMSCORE_PUB_SEC", null, "ADOBE_METRICS_CONFIG", "{\"enabled\":false}", "QUANTCAST_ID", null);
        List<Tracker> trackers = GoogleAnalytics.getInstance(app).getTrackers();
        int before = trackers.size();
        MLNSession.getNewInstance(app);
        // Only the admin tracker is added, so the list grows by 1 here, where full settings add 2.
        assertEquals(before + 1, trackers.size());
        assertEquals("UA-00000000-1", trackers.get(before).getTrackingId());
        // A client id without a secret must not configure comScore, so C2 keeps whatever value it
        // had before, never 3000003.
        assertNotEquals("3000003", comScore.getCustomerC2());
        assertTrue(log("MLNSession").contains("Adobe Analytics setting enable : false"));

        // With no Quantcast id, resuming an activity must leave the active count unchanged.
        int active = QuantcastClient.getActiveCount();
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(active, QuantcastClient.getActiveCount());
    }

    @Test
    public void paywallIsEnabledOnlyByAConfigThatEnablesIt() throws Exception {
        // With the default settings the paywall is on. Each case below must turn it off: no
        // config, a config with enabled false, and a config cut off mid-JSON, which must disable
        // the paywall rather than throw.
        assertTrue(MLNSession.getNewInstance(app).getPaywall().getStatus().isPaywallEnabled());
        for (String config : new String[] {null, "{\"enabled\":false}", "{\"enabled\":"}) {
            useSettings("PAYWALL_CONFIG_OBJECT", config);
            // The config is the assert message, so a failure names its case, including null.
            assertFalse(config, MLNSession.getNewInstance(app).getPaywall().getStatus().isPaywallEnabled());
        }
    }
}
