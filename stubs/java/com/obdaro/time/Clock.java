/*
 * Stand-in for the maker's time library (com.obdaro.time), which is not served: the clock that the
 * session reads.
 */
package com.obdaro.time;

import org.joda.time.DateTime;

public interface Clock {
    DateTime now();

    long timestamp();
}
