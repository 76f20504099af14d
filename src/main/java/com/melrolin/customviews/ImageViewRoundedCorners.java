/*
 * Clips an image view to a rounded rectangle that fills its bounds. The constructor converts a
 * fixed radius from dp to pixels once and gives it to an outline provider, and clipping to that
 * outline makes everything the view draws follow the shape.
 */
package com.melrolin.customviews;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView clipped to rounded corners.
 */
public class ImageViewRoundedCorners extends AppCompatImageView {

    private static final float RADIUS_DP = 6;

    public ImageViewRoundedCorners(Context context) {
        this(context, null);
    }

    public ImageViewRoundedCorners(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Example: at density 2.0 the radius is 6 × 2 = 12 px.
        final float radius = RADIUS_DP * getResources().getDisplayMetrics().density;
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        setClipToOutline(true);
    }
}
