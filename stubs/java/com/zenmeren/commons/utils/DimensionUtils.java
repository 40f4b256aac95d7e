// Stand-in for the maker's commons library (not available): pixel and dp conversion.
package com.zenmeren.commons.utils;

import android.content.Context;

public class DimensionUtils {

    public static float getDPsFromPixels(Context context, float pixels) {
        return pixels / context.getResources().getDisplayMetrics().density;
    }
}
