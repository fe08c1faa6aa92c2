/*
 * Builds app events as objects that implement several recorder shapes at once. Views implement
 * both the Google Analytics screen and Adobe state interfaces. The ad rotation implements the
 * Google Analytics event and Adobe action interfaces. Every product also extends MLNEvent, so
 * CounterRecorder can count it by Kind. Each recorder tests an event with instanceof and reads
 * only the shape it knows.
 */
package com.obdaro.android.mln.session.events;

import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.adobe.analytics.AdobeAction;
import com.obdaro.android.mln.session.adobe.analytics.AdobeState;
import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsEvent;
import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsScreen;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the app's events. Each is one object of every recorder's shape, so a single
 * MLNSession.recordEvent reaches them all.
 */
public class MLNEventFactory {
    /**
     * CounterRecorder counts by these values, and withKind writes their name() into context data,
     * so renaming a constant changes the reported string.
     */
    public enum Kind {
        ARTICLE_VIEW,
        CATEGORY_VIEW,
        SUBCATEGORY_VIEW,
        BANNER_AD_ROTATION
    }

    /**
     * The events need nothing of the session yet.
     */
    public MLNEventFactory(MLNSession session) {
    }

    /**
     * The title serves as both the Google Analytics screen name and the Adobe state name.
     */
    public Event articleView(String title) {
        return new ScreenEvent(Kind.ARTICLE_VIEW, title);
    }

    public Event categoryView(String name) {
        return new ScreenEvent(Kind.CATEGORY_VIEW, name);
    }

    public Event subcategoryView(String name) {
        return new ScreenEvent(Kind.SUBCATEGORY_VIEW, name);
    }

    public Event bannerAdRotation(String adUnit) {
        // For example, ad unit banner-top gives category Ads, action Banner Rotation, label
        // banner-top and value 1.
        return new ActionEvent(Kind.BANNER_AD_ROTATION, "Ads", "Banner Rotation", adUnit);
    }

    /**
     * An event of one of the factory's kinds, which the counter recorder counts.
     */
    public abstract static class MLNEvent implements Event {
        private final Kind mKind;

        MLNEvent(Kind kind) {
            mKind = kind;
        }

        public Kind getKind() {
            return mKind;
        }

        Map<String, Object> withKind(Map<String, Object> base) {
            // Copies the base map, so the caller's map is left unchanged; an mln.EventKind key
            // already in the base is overwritten.
            Map<String, Object> data = new HashMap<>(base);
            data.put("mln.EventKind", mKind.name());
            return data;
        }
    }

    private static class ScreenEvent extends MLNEvent implements GoogleAnalyticsScreen, AdobeState {
        private final String mName;

        ScreenEvent(Kind kind, String name) {
            super(kind);
            mName = name;
        }

        @Override
        public String getScreenName() {
            return mName;
        }

        @Override
        public String getStateName() {
            return mName;
        }

        @Override
        public Map<String, Object> getContextData(Map<String, Object> base) {
            return withKind(base);
        }
    }

    private static class ActionEvent extends MLNEvent implements GoogleAnalyticsEvent, AdobeAction {
        private final String mCategory;
        private final String mAction;
        private final String mLabel;

        ActionEvent(Kind kind, String category, String action, String label) {
            super(kind);
            mCategory = category;
            mAction = action;
            mLabel = label;
        }

        @Override
        public String getEventCategory() {
            return mCategory;
        }

        @Override
        public String getEventAction() {
            return mAction;
        }

        @Override
        public String getEventLabel() {
            return mLabel;
        }

        @Override
        public long getEventValue() {
            // Always 1, so each rotation counts once in the event value.
            return 1;
        }

        @Override
        public String getActionName() {
            return mAction;
        }

        @Override
        public Map<String, Object> getContextData(Map<String, Object> base) {
            // For example, an empty base and ad unit banner-top give
            // {mln.EventKind=BANNER_AD_ROTATION, mln.AdUnit=banner-top}.
            Map<String, Object> data = withKind(base);
            data.put("mln.AdUnit", mLabel);
            return data;
        }
    }
}
