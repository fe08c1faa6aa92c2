/*
 * Counts every MLNEvent the session records, grouped by its Kind, and serves the counts through
 * both metric interfaces. All other events are ignored. Counts only grow while this recorder
 * exists.
 */
package com.obdaro.android.mln.session.doapp.analytics;

import com.obdaro.android.mln.session.AdMetricCounter;
import com.obdaro.android.mln.session.MLNMetricCounter;
import com.obdaro.android.mln.session.events.BaseEventRecorder;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.session.events.MLNEventFactory;
import com.google.common.collect.ConcurrentHashMultiset;
import com.google.common.collect.Multiset;

/**
 * Counts the session's events by the factory's kinds.
 */
public class CounterRecorder extends BaseEventRecorder implements MLNMetricCounter, AdMetricCounter {
    /**
     * A concurrent multiset, so events recorded from several threads are counted without locks. A
     * kind that was never seen counts as 0.
     */
    private final Multiset<MLNEventFactory.Kind> mCounts = ConcurrentHashMultiset.create();

    @Override
    public void onEvent(Event event) {
        super.onEvent(event);
        if (event instanceof MLNEventFactory.MLNEvent) {
            // For example, categoryView followed by bannerAdRotation gives categories 1, banner
            // rotations 1 and articles 0.
            mCounts.add(((MLNEventFactory.MLNEvent) event).getKind());
        }
    }

    @Override
    public int getArticlesViewed() {
        return mCounts.count(MLNEventFactory.Kind.ARTICLE_VIEW);
    }

    @Override
    public int getCategoriesVisited() {
        return mCounts.count(MLNEventFactory.Kind.CATEGORY_VIEW);
    }

    @Override
    public int getSubcategoriesVisited() {
        return mCounts.count(MLNEventFactory.Kind.SUBCATEGORY_VIEW);
    }

    @Override
    public int getBannerAdRotations() {
        return mCounts.count(MLNEventFactory.Kind.BANNER_AD_ROTATION);
    }
}
