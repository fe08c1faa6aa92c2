/*
 * Checks the crash events stored in the sentry cache folder. Each test passes a throwable to the
 * main thread's uncaught exception handler and reads back the single stored JSON event. It then
 * compares the event's tags, release, user, fingerprint, exception list and extra data with what
 * the session and weather module hold.
 */
package com.obdaro.android.mln.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Build;
import android.os.Looper;

import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.session.events.MLNEventFactory;
import com.obdaro.android.tools.data.CacheUtils;
import com.obdaro.android.tools.data.DataUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import okhttp3.OkHttpClient;

import rx.exceptions.CompositeException;

public class CrashReportTest extends AppTest {
    /** The event file that an uncaught throwable on the main thread leaves. */
    private JsonObject crash(Throwable throwable) throws Exception {
        Thread main = Looper.getMainLooper().getThread();
        // Calls the handler directly instead of throwing, so the test thread keeps running and can
        // read the file.
        main.getUncaughtExceptionHandler().uncaughtException(main, throwable);
        File[] events = CacheUtils.getCacheDir(app, "sentry").listFiles();
        // Exactly one file is expected, so any earlier report left in the folder fails the test.
        assertEquals(1, events.length);
        return JsonParser.parseString(new String(Files.readAllBytes(events[0].toPath()))).getAsJsonObject();
    }

    private static String lines(JsonObject extra, String key) {
        // Drops each bracketed prefix followed by a space whose contents have no quote or closing
        // bracket, so [x] Weather becomes Weather. The array's own brackets stay, because a quote
        // follows them.
        return extra.getAsJsonArray(key).toString().replaceAll("\\[[^\\]\"]*\\] ", "");
    }

    @Test
    public void aCrashIsStoredWithTheSessionLogAndTheWeatherChannels() throws Exception {
        // setup runs through resume and pause adds a pause, which gives the two Activity lines;
        // the assertion lists them newest first.
        Robolectric.buildActivity(Activity.class).setup().pause();
        MLNSession session = MLNSession.getExistingInstance(app);
        MLNEventFactory events = session.getEventFactory();
        // The category view appears under Screen, and the banner rotation under Events with its
        // category, action and label.
        session.recordEvent(events.categoryView("Weather"));
        session.recordEvent(events.bannerAdRotation("banner-top"));

        JsonObject event = crash(new IllegalStateException("boom"));
        JsonObject tags = event.getAsJsonObject("tags");
        // The tags come from the shipped settings and the running API level.
        assertEquals("2956", tags.get("AppId").getAsString());
        assertEquals("3TV Weather", tags.get("AppName").getAsString());
        assertEquals("17", tags.get("BuildNumber").getAsString());
        assertEquals(Integer.toString(Build.VERSION.SDK_INT), tags.get("AndroidApi").getAsString());
        assertEquals("v4.17.0.6", event.get("release").getAsString());
        assertEquals(Build.DISPLAY, event.getAsJsonObject("user").get("id").getAsString());
        // The fingerprint is the exception type plus the class and method of the frame that
        // created it, here this test method.
        assertEquals("[\"java.lang.IllegalStateException\",\"" + getClass().getName()
                + ".aCrashIsStoredWithTheSessionLogAndTheWeatherChannels\"]", event.get("fingerprint").toString());
        JsonObject extra = event.getAsJsonObject("extra");
        assertEquals("[\"Activity (pause)\",\"Activity (resume)\"]", lines(extra, "Activity"));
        assertEquals("[\"Weather\"]", lines(extra, "Screen"));
        assertEquals("[\"Application Crashed\",\"Category=Ads,Action=Banner Rotation,Label=banner-top\"]",
                lines(extra, "Events"));
        // Selected is the user-activated id and Detected is the resolved location channel from
        // weather.json. UserChannels lists each channel with its two push flags.
        assertEquals("wx-103", extra.get("SelectedChannelId").getAsString());
        assertEquals("WeatherContentChannel{Lakeside (wx-102)}", extra.get("DetectedChannel").getAsString());
        assertEquals("[\"Downtown (wx-101) channelPush true, userPush true\","
                + "\"Lakeside (wx-102) channelPush false, userPush false\","
                + "\"Hill Country (wx-103) channelPush true, userPush false\"]", lines(extra, "UserChannels"));
    }

    @Test
    public void anApiLevelThatEqualsTheBuildNumberStillConfiguresSentry() throws Exception {
        // SDK_INT is set to 17, the same value as the build number tag; after clearing and
        // reconfiguring, the report must still say 17.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 17);
        newProcess();
        MLNSession.configureSentry(app, new OkHttpClient());
        assertEquals("17", crash(new IllegalStateException("boom")).getAsJsonObject("tags").get("AndroidApi").getAsString());
    }

    @Test
    public void aCompositeExceptionIsReportedAsItsInnerExceptionsAndTheirCauses() throws Exception {
        Exception c = new IllegalArgumentException("C");
        CompositeException composite = new CompositeException(
                new IllegalStateException("A"), new UnsupportedOperationException("B", c));

        // The expected order is the composite, then inner A labeled [0], inner B labeled [1], and
        // finally B's cause C with no label.
        JsonArray values = crash(composite).getAsJsonObject("exception").getAsJsonArray("values");
        assertEquals(4, values.size());
        String[] types = {CompositeException.class.getName(), "java.lang.IllegalStateException",
                "java.lang.UnsupportedOperationException", "java.lang.IllegalArgumentException"};
        String[] labels = {null, "[0]", "[1]", null};
        for (int i = 0; i < types.length; i++) {
            JsonObject value = values.get(i).getAsJsonObject();
            assertEquals(types[i], value.get("type").getAsString());
            assertEquals(labels[i], value.has("label") ? value.get("label").getAsString() : null);
        }
    }

    @Test
    public void withoutAppFramesLogOrChosenChannelsTheReportFallsBack() throws Exception {
        // There are no channels and only a default channel, so the extra data must fall back to
        // Downtown for both the selected and the detected channel.
        MobileLocalNews.setWeatherModule(DataUtils.gson().fromJson("{\"manager\": {\"channels\": []},"
                + " \"state\": {\"defaultChannel\": {\"name\": \"Downtown\", \"channelId\": \"wx-101\"}}}",
                WeatherModule.class));
        Throwable outside = new RuntimeException("outside");
        // The only frame comes from java.lang.Thread, so there is no app frame and no fingerprint
        // is set.
        outside.setStackTrace(new StackTraceElement[] {new StackTraceElement("java.lang.Thread", "run", null, 1)});

        JsonObject event = crash(outside);
        assertFalse(event.has("fingerprint"));
        JsonObject extra = event.getAsJsonObject("extra");
        // No activity was built in this test, so there are no Activity or Screen lines.
        assertFalse(extra.has("Activity") || extra.has("Screen") || extra.has("UserChannels"));
        assertEquals("[\"Application Crashed\"]", lines(extra, "Events"));
        assertEquals("wx-101", extra.get("SelectedChannelId").getAsString());
        assertTrue(extra.get("DetectedChannel").getAsString().contains("Downtown (wx-101)"));
    }
}
