/*
 * Reads colours from the current theme and converts dp to pixels using the display metrics.
 */
package com.melrolin.utils;

import android.content.Context;
import android.util.TypedValue;

/**
 * Theme and dimension helpers.
 */
public class UiUtils {

    /**
     * Resolves a colour attribute of the context's theme (e.g. R.attr.themedBodyText1Color).
     */
    public static int attributeToColor(Context context, int attrRes) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(attrRes, typedValue, true);
        // A resource reference is resolved against the theme. Otherwise data holds the colour
        // itself, and an attribute the theme lacks leaves data at 0.
        if (typedValue.resourceId != 0) {
            return context.getResources().getColor(typedValue.resourceId, context.getTheme());
        }
        return typedValue.data;
    }

    public static int dpToPx(Context context, float dp) {
        // Example: 16 dp at density 2.0 gives 32 px, rounded to the nearest pixel.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }
}
