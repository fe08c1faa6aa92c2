/*
 * Stand-in for the maker's Android tools library (com.obdaro.android.tools.data), which is not
 * served: named folders under the app's cache dir.
 */
package com.obdaro.android.tools.data;

import android.content.Context;

import java.io.File;

public final class CacheUtils {
    private CacheUtils() {
    }

    public static File getCacheDir(Context context, String name) {
        File dir = new File(context.getCacheDir(), name);
        dir.mkdirs();
        return dir;
    }
}
