// Stand-in for the maker's commons library (not available): debug and error logging to the
// Android log under one tag.
package com.zenmeren.commons.utils;

import android.util.Log;

public class LogUtils {

    public static final String TAG = "ZenvaZo";

    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void e(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }
}
