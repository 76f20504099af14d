package com.melrolin.customviews;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import com.melrolin.R;
import com.melrolin.utils.UiUtils;

/**
 * A check box drawn in the theme's accent colour when checked and the secondary text colour
 * when not.
 */
public class CheckBoxTintAccentColor extends AppCompatCheckBox {

    public CheckBoxTintAccentColor(Context context) {
        this(context, null);
    }

    public CheckBoxTintAccentColor(Context context, AttributeSet attrs) {
        super(context, attrs);
        CompoundButtonCompat.setButtonTintList(this, new ColorStateList(
                new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{UiUtils.attributeToColor(context, R.attr.colorAccent),
                        UiUtils.attributeToColor(context, R.attr.themedBodyText2Color)}));
    }
}
