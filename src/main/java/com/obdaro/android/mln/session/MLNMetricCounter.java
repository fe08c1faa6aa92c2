/*
 * A read-only view of content view counts; CounterRecorder implements it.
 */
package com.obdaro.android.mln.session;

/**
 * Content views counted in a session.
 */
public interface MLNMetricCounter {
	int getArticlesViewed();

	int getCategoriesVisited();

	int getSubcategoriesVisited();
}
