/*
 * Small helpers: a null-tolerant toString for notification extras, padding or cutting a bitmap
 * around its centre and shrinking it to the screen width, and lookups of two label strings.
 */
package com.brabefen.peeek;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

public class Utils {
    /**
     * Extras may hold any CharSequence, or nothing at all.
     */
    public static String toSafeString(Object o) {
        return (o == null) ? null : o.toString();
    }

    /**
     * Adds padX pixels at the left and at the right and padY at the top and at the bottom; a
     * negative value cuts that much away. The picture stays centred. A result wider than maxWidth
     * is scaled down to maxWidth, keeping its aspect.
     */
    public static Bitmap cropBitmap(Bitmap picture, int padX, int padY, int maxWidth) {
        // For example, a 1000x400 picture with padX 100 and padY 0 gives a 1200x400 result.
        // Negative padding of half the size or more gives a zero or negative size, which
        // createBitmap rejects with IllegalArgumentException.
        int width = picture.getWidth() + 2 * padX;
        int height = picture.getHeight() + 2 * padY;

        Bitmap cropped = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The new ARGB_8888 bitmap starts fully transparent, so added margins stay transparent.
        // With a negative offset, part of the picture falls outside the canvas and is cut away.
        new Canvas(cropped).drawBitmap(picture, padX, padY, null);

        if (width <= maxWidth)
            return cropped;

        // With maxWidth 1080, the 1200x400 example becomes 1080 by 400*1080/1200 = 360. Integer
        // division rounds the height down.
        return Bitmap.createScaledBitmap(cropped, maxWidth, height * maxWidth / width, true);
    }

    /**
     * Pictures are cropped to the width of the screen.
     */
    public static int getCropSize(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static String getMarkAsReadLabel(Context context) {
        return context.getString(R.string.mark_as_read);
    }

    public static String getReplyLabel(Context context) {
        return context.getString(R.string.reply);
    }
}
