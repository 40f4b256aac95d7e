package com.zenmeren.cointeractiveviewer.utils;

import android.content.Context;
import android.content.res.Configuration;

import com.zenmeren.cointeractiveviewer.model.library.Library;

public class COIUIUtils {

    /**
     * A library with only a horizontal index is always landscape and one with only a vertical
     * index always portrait; otherwise the screen's orientation decides.
     */
    public static boolean isCurrentOrientationForLibraryLandscape(Context context, Library library) {
        if (library.isHorizontalIndex() != library.isVerticalIndex()) {
            return library.isHorizontalIndex();
        }
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
