package com.obdaro.android.mln.session.events;

/**
 * Marker of what the session hands to its recorders; each recorder reads the shapes it knows.
 */
public interface Event {
}
