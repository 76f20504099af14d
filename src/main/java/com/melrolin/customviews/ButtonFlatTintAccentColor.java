package com.melrolin.customviews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.melrolin.R;
import com.melrolin.utils.UiUtils;

/**
 * A flat (borderless) button whose text has the theme's accent colour.
 */
public class ButtonFlatTintAccentColor extends AppCompatButton {

    public ButtonFlatTintAccentColor(Context context) {
        this(context, null);
    }

    public ButtonFlatTintAccentColor(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.borderlessButtonStyle);
        setTextColor(UiUtils.attributeToColor(context, R.attr.colorAccent));
    }
}
