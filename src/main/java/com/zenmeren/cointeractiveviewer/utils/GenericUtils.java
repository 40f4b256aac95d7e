package com.zenmeren.cointeractiveviewer.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.zenmeren.cointeractiveviewer.model.ImageContainer;

public class GenericUtils {

    /**
     * The image resource painted in one colour, its transparency kept.
     */
    public static Bitmap changeResourceColor(Context context, int drawableRes, int color) {
        Bitmap source = BitmapFactory.decodeResource(context.getResources(), drawableRes);
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        new Canvas(result).drawBitmap(source, 0, 0, paint);
        return result;
    }

    /**
     * The image's file decoded at the largest power-of-two reduction that keeps its longer side
     * at maxSize pixels or more; null without an image.
     */
    public static Bitmap decodeImage(ImageContainer image, int maxSize) {
        if (image == null) {
            return null;
        }
        String path = image.getFile().getAbsolutePath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= maxSize) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeFile(path, options);
    }
}
