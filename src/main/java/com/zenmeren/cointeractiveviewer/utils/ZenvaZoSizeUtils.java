package com.zenmeren.cointeractiveviewer.utils;

import android.content.Context;

import com.zenmeren.cointeractiveviewer.model.Size;

public class ZenvaZoSizeUtils {

    /**
     * A size designed for a tablet screen, scaled to fill this screen's width with its proportion
     * kept. For example 1024x256 on a 720 pixel wide screen gives 720x180.
     */
    public static Size getSizeProportionallyToiPadThatFillWidth(Context context, Size designedSize) {
        int width = context.getResources().getDisplayMetrics().widthPixels;
        int height = designedSize.getWidth() > 0 ? Math.round((float) designedSize.getHeight() * width / designedSize.getWidth()) : 0;
        return new Size(width, height);
    }
}
