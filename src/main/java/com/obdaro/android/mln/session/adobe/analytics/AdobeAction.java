/*
 * Lets one event be tracked as an Adobe action by name, with its own context data merged onto a
 * base map from the caller.
 */
package com.obdaro.android.mln.session.adobe.analytics;

import com.obdaro.android.mln.session.events.Event;

import java.util.Map;

/**
 * An event tracked by Adobe Analytics as an action.
 */
public interface AdobeAction extends Event {
    String getActionName();

    /**
     * The base map with this event's own data added.
     */
    Map<String, Object> getContextData(Map<String, Object> base);
}
