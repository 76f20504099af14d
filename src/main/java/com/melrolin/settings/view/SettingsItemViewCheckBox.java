/*
 * A settings row showing a title, an optional description and a checkbox, set up from XML
 * attributes or through setters. Every constructor ends in init, which reads the title and
 * description from the attribute set. init then inflates the row layout into this view, binds the
 * three child views and applies the theme's selectable background. The checked state lives only in
 * the inner checkbox, and isChecked, setChecked and toggle pass straight through to it.
 */
package com.melrolin.settings.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatCheckBox;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.melrolin.R;

public class SettingsItemViewCheckBox extends RelativeLayout {

    @Bind(R.id.title) TextView mTitle;
    @Bind(R.id.description) TextView mDescription;
    @Bind(R.id.checkbox) AppCompatCheckBox mCheckBox;

    public SettingsItemViewCheckBox(@NonNull Context context) {
        super(context);
        init(context, null);
    }

    public SettingsItemViewCheckBox(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SettingsItemViewCheckBox(@NonNull Context context, @Nullable AttributeSet attrs,
                                    int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(@NonNull Context context, @Nullable AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SettingsItemView, 0, 0);
        // The styleable's index constants follow its attribute order, so reordering the
        // attributes cannot swap title and description.
        String title = a.getString(R.styleable.SettingsItemView_title);
        String description = a.getString(R.styleable.SettingsItemView_android_description);
        // Only the two strings are kept past this point; they are applied after inflation because
        // the text views do not exist yet.
        a.recycle();

        // Passing attachToRoot true adds the layout's views under this RelativeLayout, and binding
        // must come before any use of mTitle, mDescription or mCheckBox.
        ButterKnife.bind(this, LayoutInflater.from(context).inflate(R.layout.settings_item_view_checkbox, this, true));

        mTitle.setText(title);

        // TextUtils.isEmpty treats null and "" alike, so an absent attribute hides the description
        // instead of leaving a blank line.
        if (!TextUtils.isEmpty(description)) {
            mDescription.setText(description);
            mDescription.setVisibility(VISIBLE);
        } else {
            mDescription.setVisibility(GONE);
        }

        TypedValue typedValue = new TypedValue();
        // With resolveRefs true, the theme reference is followed so resourceId holds the drawable
        // resource the theme names.
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
        setBackgroundResource(typedValue.resourceId);
    }

    public boolean isChecked() {
        return mCheckBox.isChecked();
    }

    public void setChecked(boolean checked) {
        mCheckBox.setChecked(checked);
    }

    public void setDescription(CharSequence description) {
        mDescription.setText(description);
        mDescription.setVisibility(!TextUtils.isEmpty(description) ? VISIBLE : GONE);
    }

    public void setDescription(CharSequence description, TextView.BufferType type) {
        mDescription.setText(description, type);
        mDescription.setVisibility(!TextUtils.isEmpty(description) ? VISIBLE : GONE);
    }

    /**
     * Unlike the text overloads, a resource id always makes the description visible, even if its
     * string is empty.
     */
    public void setDescription(@StringRes int description) {
        mDescription.setText(description);
        mDescription.setVisibility(VISIBLE);
    }

    @Override public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Only this view's enabled flag and alpha change, to half opacity when disabled; the child
        // views keep their own enabled state.
        setAlpha(enabled ? 1f : .5f);
    }

    public void setTitle(CharSequence title) {
        mTitle.setText(title);
    }

    public void setTitle(@StringRes int title) {
        mTitle.setText(title);
    }

    public void toggle() {
        mCheckBox.toggle();
    }
}
