/*
 * Gives tinted copies of drawables and blurs bitmaps off the main thread. blurImageAsync runs blur
 * on the disk executor. blur copies the bitmap and makes three horizontal and vertical boxBlur
 * passes over an int pixel array. The result is posted to the listener on the main thread.
 */
package com.melrolin.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Tinted drawables and the blurred header image of the episode details.
 */
public class ImageUtils {

    /**
     * Receives the blurred copy on the main thread.
     */
    public interface BlurListener {
        void onBlurred(Bitmap blurred);
    }

    /**
     * Loads a (vector) drawable and tints a mutated copy with the colour.
     */
    public static Drawable getColoredVectorDrawable(Context context, int drawableRes, int color) {
        Drawable drawable = AppCompatResources.getDrawable(context, drawableRes);
        if (drawable == null) {
            return null;
        }
        // Mutating gives the drawable its own state, so the tint doesn't reach other drawables
        // loaded from the same resource.
        drawable = DrawableCompat.wrap(drawable).mutate();
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }

    /**
     * Blurs a copy of the bitmap on a background thread and hands it to the listener on the main
     * thread. The source bitmap is left as it is.
     */
    public static void blurImageAsync(final Bitmap source, final int radius, final BlurListener listener) {
        AppExecutors.getInstance().getDiskIO().execute(() -> {
            final Bitmap blurred = blur(source, radius);
            AppExecutors.getInstance().getMainThread().execute(() -> listener.onBlurred(blurred));
        });
    }

    /**
     * Box blur, three passes each way (close to a gaussian blur of the radius).
     */
    static Bitmap blur(Bitmap source, int radius) {
        // A fresh copy is always returned, even when radius is below 1 and nothing is blurred.
        Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // The two int arrays of w * h cost 8 bytes per pixel on top of the bitmap itself.
        int[] pixels = new int[w * h];
        int[] tmp = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // Each pass blurs rows from pixels into tmp, then columns from tmp back into pixels, so
        // the result ends up in pixels.
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, tmp, w, h, radius, true);
            boxBlur(tmp, pixels, w, h, radius, false);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * The window is clamped at the ends of the line, so edge pixels average fewer neighbours. With
     * r = 2 and len 5, outputs 0 to 4 average indices 0..2, 0..3, 0..4, 1..4 and 2..4.
     */
    private static void boxBlur(int[] in, int[] out, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            // The sums are longs, and each channel is averaged on its own.
            long a = 0, red = 0, green = 0, blue = 0;
            int count = 0;
            // Running sums over the window [i - r, i + r], clamped to the line.
            for (int i = 0; i <= Math.min(r, len - 1); i++) {
                int p = in[index(line, i, w, horizontal)];
                // The unsigned shift keeps the alpha byte free of the sign bit.
                a += p >>> 24; red += (p >> 16) & 0xff; green += (p >> 8) & 0xff; blue += p & 0xff;
                count++;
            }
            for (int i = 0; i < len; i++) {
                out[index(line, i, w, horizontal)] = (int) (a / count) << 24 | (int) (red / count) << 16
                        | (int) (green / count) << 8 | (int) (blue / count);
                // Moving from window i to window i + 1 adds index i + r + 1 and drops index i - r.
                // This keeps count equal to the number of pixels in the window.
                int add = i + r + 1;
                if (add < len) {
                    int p = in[index(line, add, w, horizontal)];
                    a += p >>> 24; red += (p >> 16) & 0xff; green += (p >> 8) & 0xff; blue += p & 0xff;
                    count++;
                }
                int remove = i - r;
                if (remove >= 0) {
                    int p = in[index(line, remove, w, horizontal)];
                    a -= p >>> 24; red -= (p >> 16) & 0xff; green -= (p >> 8) & 0xff; blue -= p & 0xff;
                    count--;
                }
            }
        }
    }

    private static int index(int line, int i, int w, boolean horizontal) {
        // A horizontal pass walks a row. A vertical pass treats line as the column and i as the
        // row.
        return horizontal ? line * w + i : i * w + line;
    }
}
