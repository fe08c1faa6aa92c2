/*
 * Keeps an in-memory log of session activity for debugging. Activity pauses and resumes, Google
 * Analytics screens and events, crashes, and session start and end each add an EventEntry stamped
 * with the time from the injected Clock. Alongside the log, it counts views per screen name and
 * events per category and action pair. When a session ends, a background task writes the log and
 * both counts to JSON with Gson, posts the JSON as a gist, and opens a send intent that carries
 * the gist URL. SentryManager reads the same log through getEntries. Nothing in this class clears
 * the entries or the counts.
 */
package com.obdaro.android.mln.session.doapp.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.debug.GistUtils;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.ReadableSessionInfo;
import com.obdaro.android.mln.session.events.BaseEventRecorder;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsEvent;
import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsScreen;
import com.obdaro.time.Clock;
import com.google.common.base.Functions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.gson.Gson;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import timber.log.Timber;

public class DebugEventRecorder extends BaseEventRecorder {
    private static final String TAG = DebugEventRecorder.class.getSimpleName();
    public static final String EVENT_TYPE_SCREEN = "screen";
    public static final String EVENT_TYPE_EVENT = "event";
    public static final String EVENT_TYPE_ACTIVITY_RESUME = "onActivityResumed";
    public static final String EVENT_TYPE_ACTIVITY_PAUSE = "onActivityPaused";
    /**
     * Joda pattern giving the date, time to the millisecond, and the zone offset; entries store
     * this formatted string, not the raw instant.
     */
    private static final DateTimeFormatter FORMATTER =
            DateTimeFormat.forPattern("YYYY-MM-dd HH:mm:ss.SSS Z");

    /**
     * Entries are kept in the order they were recorded. The endSession task serializes this same
     * list, and getEntries hands out copies of it.
     */
    private List<EventEntry> entries = Lists.newArrayList();
    /**
     * Keyed by "Category=c,Action=a"; the label is left out, so events that differ only by label
     * add to one count.
     */
    private Map<String, Integer> eventCounts = Maps.newHashMap();
    private Map<String, Integer> screenCounts = Maps.newHashMap();
    private Clock clock;

    public DebugEventRecorder(final Clock clock) {
        this.clock = clock;
    }

    /**
     * The time is read from the clock when the entry is added, so the entry carries the time it
     * was recorded, not the time the event happened.
     */
    private void addEntry(final String type, final String data) {
        this.entries.add(new EventEntry(FORMATTER.print(clock.now()), type, data));
    }

    /**
     * SentryManager calls this just before it reads the entries, so the crash shows up as the
     * newest entry in the log it attaches.
     */
    public void onCrash() {
        Timber.d("%s: %s", EVENT_TYPE_EVENT, "Application Crashed");
        this.addEntry(EVENT_TYPE_EVENT, "Application Crashed");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Timber.d("%s: %s",EVENT_TYPE_ACTIVITY_PAUSE , activity.getClass());
        this.addEntry(EVENT_TYPE_ACTIVITY_PAUSE, activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Timber.d("%s: %s", EVENT_TYPE_ACTIVITY_RESUME, activity.getClass());
        this.addEntry(EVENT_TYPE_ACTIVITY_RESUME, activity.getClass().getSimpleName());
    }

    @Override
    public void onEvent(Event event) {
        // Only category, action and label go into the log and counts; the event value is not
        // recorded.
        if (event instanceof GoogleAnalyticsEvent) {
            GoogleAnalyticsEvent gae = (GoogleAnalyticsEvent) event;
            String category = gae.getEventCategory();
            String action = gae.getEventAction();
            String label = gae.getEventLabel();
            gae.getEventValue();
            recordEvent(category, action, label);
        }
        if (event instanceof GoogleAnalyticsScreen) {
            GoogleAnalyticsScreen gas = (GoogleAnalyticsScreen) event;
            String screen = gas.getScreenName();
            this.recordScreenChange(screen);

        }
    }

    private void recordScreenChange(final String screen) {
        Timber.d("onScreenChange: " + screen);
        this.addEntry(EVENT_TYPE_SCREEN, screen);
        // The first sighting of a screen stores 1 and each later one adds 1; for example, the
        // third view of "Home" stores 3.
        Integer count = screenCounts.get(screen);
        if (count == null) {
            count = 1;
        } else {
            ++count;
        }
        screenCounts.put(screen, count);

    }

    private void recordEvent(String category, String action, String label) {
        Timber.d("onEvent: Category=" + category + ",Action=" + action + ",Label=" + label);
        this.addEntry(EVENT_TYPE_EVENT, "Category=" + category + ",Action=" + action + ",Label=" + label);
        // The count key is built the same way as the put below. If the two strings differ, counts
        // split across keys.
        Integer count = eventCounts.get("Category=" + category + ",Action=" + action);
        if (count == null) {
            count = 1;
        } else {
            ++count;
        }
        eventCounts.put("Category=" + category + ",Action=" + action, count);
    }

    @Override
    public void endSession(
            Context context,
            final ReadableSessionInfo session
    ) {
        Timber.d("endSession " + session.getSessionId());
        // The entry data repeats the session id and adds clock.timestamp(), alongside the
        // formatted time the entry already carries.
        addEntry("sessionEnd", "Session " + session.getSessionId() + " @" + clock.timestamp());
        final String sessionId = session.getSessionId();
        // Building the summary, posting the gist and starting the share activity all run on the
        // app's shared executor, not on the thread that ended the session.
        MobileLocalNews.getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                Gson gson = new Gson();
                Summary summary = new Summary();
                // The summary refers to the live entries list, not a copy, so entries added before
                // serialization also appear in the JSON.
                summary.events = entries;
                // order by count descending, ties broken by key
                Comparator<String> eventValueComparator = Ordering.natural().reverse().onResultOf(Functions.forMap(eventCounts)).compound(Ordering.<String>natural());
                summary.eventSummary = new TreeMap<>(eventValueComparator);
                // The comparator looks counts up in the same map being copied, so every key it
                // compares has a value. For example, counts {a=2, b=5, c=2} are ordered b, a, c.
                summary.eventSummary.putAll(eventCounts);
                Comparator<String> screenValueComparator = Ordering.natural().reverse().onResultOf(Functions.forMap(screenCounts)).compound(Ordering.<String>natural());
                summary.screenSummary = new TreeMap<>(screenValueComparator);
                summary.screenSummary.putAll(screenCounts);

                // The URL that GistUtils returns is only placed in the message text below.
                String url = GistUtils.postGist("Session " + sessionId, sessionId + ".json", gson.toJson(summary));

                // A plain-text ACTION_SEND lets the user choose how to send the gist link to the
                // listed addresses.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                MLNSession.getExistingInstance(context);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT,"Gist for Session " + sessionId);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{
                                "dev.one@studio.example",
                                "dev.two@studio.example",
                        }
                );
                // The message body holds the app id, the build identifiers, the phone model and
                // the gist URL.
                sendIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        "AppId:"
                                + MobileLocalNews.getAppId()
                                + " Version:"
                                + "v4.17.0.6"
                                + " Build #"
                                + "17"
                                + " Phone:"
                                + MobileLocalNews.getPhoneModel()
                                + "\n\n"
                                + "Gist URL: " + url
                );
                context.startActivity(sendIntent);
            }
        });

    }

    @Override
    public void startSession(Context context, String appId, String appVersion, ReadableSessionInfo currentSession) {
        // Lets the base class handle the session start before this recorder adds its own
        // sessionStart entry.
        super.startSession(context, appId, appVersion, currentSession);
        Timber.d("startSession for" + appId + "-" + appVersion + ": start session " + currentSession.getSessionId() + " at " + currentSession.getStartDate());
        addEntry("sessionStart", "Session " + currentSession.getSessionId() + " @" + clock.timestamp());
    }

    public Iterable<EventEntry> getEntries() {
        // Returns a snapshot copy, so a caller iterating it is unaffected by entries added
        // afterwards.
        return ImmutableList.copyOf(entries);
    }

    /**
     * Gson writes these fields under their own names: events, eventSummary and screenSummary.
     */
    private class Summary {
        List<EventEntry> events;
        Map<String, Integer> eventSummary;
        Map<String, Integer> screenSummary;

    }

    /**
     * The fields are public because SentryManager reads time, type and data directly; time is the
     * already formatted string.
     */
    public class EventEntry {
        public EventEntry(String time, String type, String data) {
            this.time = time;
            this.type = type;
            this.data = data;
        }

        public String time;
        public String type;
        public String data;
    }

}
