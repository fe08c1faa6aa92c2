/*
 * Checks the life cycle of MLNSession. A new session takes the stored one as its last session and
 * closes it, and a restart restores the stored session without starting it again. Events are
 * counted by kind and move the end time, an idle session expires after a limit, and ending a
 * session posts its summary as a gist and shares the link. queueStore writes on an executor, so
 * every test calls drainExecutor before it reads the file. Time is set through a TestClock on the
 * session, and newProcess simulates an app restart before the next getExistingInstance.
 */
package com.obdaro.android.mln.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.session.events.MLNEventFactory;
import com.obdaro.android.tools.data.DataUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class SessionTest extends AppTest {
    @Test
    public void newSessionStartsItsRecordersAndClosesThePersistedOne() throws Exception {
        // With no stored file yet, the existing instance is fresh and has no previous session.
        MLNSession first = MLNSession.getExistingInstance(app);
        assertNull(first.getLastSession());
        // queueStore only schedules the write; draining makes sure the file is on disk before the
        // next session reads it.
        first.queueStore(app);
        drainExecutor();

        // A new instance takes the stored session as its last one, closes it, and starts its
        // recorders with its own id, as the log shows.
        MLNSession second = MLNSession.getNewInstance(app);
        assertNotEquals(first.getSessionId(), second.getSessionId());
        assertEquals(first.getSessionId(), second.getLastSession().getSessionId());
        assertTrue(second.getLastSession().isClosed());
        assertTrue(log("DebugEventRecorder").stream()
                .anyMatch(line -> line.contains("start session " + second.getSessionId())));

        second.queueStore(app);
        drainExecutor();
        // A stored session keeps no last session of its own, so the chain is one deep. The third
        // session's last session is the second one, and that one has none.
        assertNull(MLNSession.getNewInstance(app).getLastSession().getLastSession());
    }

    @Test
    public void restartRestoresThePersistedSessionWithoutStartingIt() throws Exception {
        MLNSession stored = MLNSession.getNewInstance(app);
        stored.queueStore(app);
        drainExecutor();
        newProcess();
        // The log is cleared after the restart so the check below sees only what restoring logged.
        ShadowLog.clear();

        MLNSession restored = MLNSession.getExistingInstance(app);
        assertEquals(stored.getSessionId(), restored.getSessionId());
        // The dates are compared by millis because a restored DateTime may carry a different time
        // zone while naming the same instant.
        assertEquals(stored.getStartDate().getMillis(), restored.getStartDate().getMillis());
        assertEquals(stored.getEndDate().getMillis(), restored.getEndDate().getMillis());
        assertFalse(log("DebugEventRecorder").stream().anyMatch(line -> line.contains("startSession")));
    }

    @Test
    public void queueStoreWritesTheSessionOnTheExecutor() throws Exception {
        MLNSession session = MLNSession.getNewInstance(app);
        session.queueStore(app);
        drainExecutor();

        // Reads the file with the shared Gson, which writes Joda dates as ISO text, so the
        // duration must survive the round trip.
        SessionInfo read = SessionInfo.getExistingMostRecentSession(app, DataUtils.gson());
        assertEquals(session.getSessionId(), read.getSessionId());
        assertEquals(session.getDuration(), read.getDuration());
    }

    @Test
    public void unreadableSessionFileGivesANewSession() throws Exception {
        // Writes a truncated JSON object where the session is stored, creating the folder first in
        // case it does not exist yet. After a restart, the existing instance must treat the file
        // as absent, not fail, so it has no last session.
        File file = SessionInfo.getSessionInfoFile(app);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "{\"mSessionId\": ".getBytes());
        newProcess();

        assertNull(MLNSession.getExistingInstance(app).getLastSession());
    }

    @Test
    public void eventsAreCountedByKindAndMoveTheEndTime() {
        MLNSession session = MLNSession.getNewInstance(app);
        // The clock is 3 minutes past the session's end, so an end date equal to clock.now()
        // proves that recording an event moved it.
        TestClock clock = new TestClock(session.getEndDate().plusMinutes(3));
        session.setClock(clock);
        MLNEventFactory events = session.getEventFactory();
        // Two article views, one category, one subcategory and one banner rotation must give the
        // counts 2, 1, 1 and 1.
        session.recordEvent(events.articleView("Storm watch"));
        session.recordEvent(events.articleView("Flood warning"));
        session.recordEvent(events.categoryView("Weather"));
        session.recordEvent(events.subcategoryView("Radar"));
        session.recordEvent(events.bannerAdRotation("banner-top"));

        assertEquals(2, session.getArticlesViewed());
        assertEquals(1, session.getCategoriesVisited());
        assertEquals(1, session.getSubcategoriesVisited());
        assertEquals(1, session.getBannerAdRotations());
        assertEquals(clock.now(), session.getEndDate());
        // The debug recorder logs the subcategory as a screen change and the banner as an event in
        // the Ads category.
        assertTrue(log("DebugEventRecorder").containsAll(Arrays.asList(
                "onScreenChange: Radar",
                "onEvent: Category=Ads,Action=Banner Rotation,Label=banner-top")));
    }

    @Test
    public void activityCallbacksReachTheRecordersAndPauseStoresTheSession() throws Exception {
        // A plain Activity is set up and then paused. The pause stores the session through the
        // executor, so the executor is drained before the file is checked.
        Robolectric.buildActivity(Activity.class).setup().pause();
        drainExecutor();

        assertTrue(log("DebugEventRecorder").containsAll(Arrays.asList(
                "onActivityResumed: class android.app.Activity",
                "onActivityPaused: class android.app.Activity")));
        assertTrue(SessionInfo.getSessionInfoFile(app).exists());
    }

    @Test
    public void tenIdleMinutesDoNotExpireTheSessionOneMoreMillisecondDoes() {
        MLNSession session = MLNSession.getExistingInstance(app);
        // The idle limit is ten minutes after the end time, inclusive. At exactly +10 min the
        // session is still live; at +10 min +1 ms it has expired.
        TestClock clock = new TestClock(session.getEndDate().plusMinutes(10));
        session.setClock(clock);
        assertFalse(session.isExpired());
        clock.time = clock.time.plusMillis(1);
        assertTrue(session.isExpired());

        // Resuming an activity while the session is expired replaces it, so the existing instance
        // now has a new id.
        Robolectric.buildActivity(Activity.class).setup();
        assertNotEquals(session.getSessionId(), MLNSession.getExistingInstance(app).getSessionId());
    }

    @Test
    public void endPostsTheSummaryAsAGistAndSendsItsUrl() throws Exception {
        MockWebServer server = new MockWebServer();
        // The mock server answers the single gist POST with an html_url, and GIST_API_URL points
        // the post at it.
        server.enqueue(new MockResponse().setBody("{\"html_url\": \"http://localhost/gist/1\"}"));
        server.start();
        useSettings("GIST_API_URL", server.url("/gists").toString());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The session is made from the activity because end() needs that activity to start the
        // share intent.
        MLNSession session = MLNSession.getNewInstance(activity);
        MLNEventFactory events = session.getEventFactory();
        // Traffic is viewed twice and the others once, so the summary must count Traffic 2 and
        // Local and Sports 1 each.
        for (String screen : new String[] {"Sports", "Local", "Traffic", "Traffic"}) {
            session.recordEvent(events.categoryView(screen));
        }
        // The clock is 5 minutes past the end, so the assert after end() shows that end() moves
        // the end date to now.
        TestClock clock = new TestClock(session.getEndDate().plusMinutes(5));
        session.setClock(clock);

        // end() moves the end date at once, but the post runs on the executor. The executor is
        // drained before the request is read, and takeRequest still waits at most 10 s.
        session.end(activity);
        assertEquals(clock.now(), session.getEndDate());
        drainExecutor();
        JsonObject gist = JsonParser.parseString(
                server.takeRequest(10, TimeUnit.SECONDS).getBody().readUtf8()).getAsJsonObject();
        server.shutdown();
        // The gist must be private and hold one file named after the session id, whose content is
        // the JSON summary.
        assertFalse(gist.get("public").getAsBoolean());
        JsonObject summary = JsonParser.parseString(gist.getAsJsonObject("files")
                .getAsJsonObject(session.getSessionId() + ".json").get("content").getAsString())
                .getAsJsonObject();
        // The whole object is compared as text, so the key order counts: Traffic with 2 first,
        // then Local, then Sports.
        assertEquals("{\"Traffic\":2,\"Local\":1,\"Sports\":1}", summary.get("screenSummary").toString());
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The share text is the app id, version, build and phone model, then a blank line, then
        // the html_url the server answered.
        assertEquals("AppId:2956 Version:v4.17.0.6 Build #17 Phone:" + MobileLocalNews.getPhoneModel()
                + "\n\nGist URL: http://localhost/gist/1", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
