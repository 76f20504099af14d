/*
 * Tints an image view's drawable with a single colour. The constructor resolves a theme attribute
 * to a colour and applies it through tint, and a caller can call tint again at any time to replace
 * that colour.
 */
package com.melrolin.customviews;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.widget.ImageViewCompat;

import com.melrolin.R;
import com.melrolin.utils.UiUtils;

/**
 * An icon tinted with the theme's secondary body text colour (themedBodyText2Color) unless
 * {@link #tint(int)} gives another colour.
 */
public class ImageViewTintBodyText2Color extends AppCompatImageView {

    public ImageViewTintBodyText2Color(Context context) {
        this(context, null);
    }

    public ImageViewTintBodyText2Color(Context context, AttributeSet attrs) {
        super(context, attrs);
        tint(UiUtils.attributeToColor(context, R.attr.themedBodyText2Color));
    }

    public void tint(int color) {
        // A state list holding one colour, so pressed, selected or disabled states get no
        // different tint.
        ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(color));
    }
}
