/*
 * A settings row with a title and an optional description, handling attributes the same way as the
 * checkbox row but with no control of its own. Each of the four constructors calls init, which
 * reads the title and description from the SettingsItemView styleable. init then inflates the
 * expando layout into this view, binds the two text views and sets the theme's selectable
 * background. The description setters keep its visibility in step with its text, so an empty
 * description takes no space.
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

import butterknife.Bind;
import butterknife.ButterKnife;

import com.melrolin.R;

public class SettingsItemViewExpando extends RelativeLayout {

    @Bind(R.id.title) TextView mTitle;
    @Bind(R.id.description) TextView mDescription;

    public SettingsItemViewExpando(@NonNull Context context) {
        super(context);
        init(context, null);
    }

    public SettingsItemViewExpando(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SettingsItemViewExpando(@NonNull Context context, @Nullable AttributeSet attrs,
                                 int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * The default style resource goes only to the superclass; init reads attributes with no
     * default style, so that style gives no title or description.
     */
    public SettingsItemViewExpando(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(@NonNull Context context, @Nullable AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SettingsItemView, 0, 0);
        // The styleable's index constants follow its attribute order, so reordering the
        // attributes cannot swap title and description.
        String title = a.getString(R.styleable.SettingsItemView_title);
        // Either string is null when its attribute is absent; both are applied only after binding
        // below, since the text views exist only after inflation.
        String description = a.getString(R.styleable.SettingsItemView_android_description);
        a.recycle();

        // attachToRoot true places the layout's views under this RelativeLayout before ButterKnife
        // looks them up.
        ButterKnife.bind(this, LayoutInflater.from(context).inflate(R.layout.settings_item_view_expando, this, true));

        mTitle.setText(title);

        // A null or "" description is hidden with GONE so the row collapses to the title alone.
        if (!TextUtils.isEmpty(description)) {
            mDescription.setText(description);
            mDescription.setVisibility(VISIBLE);
        } else {
            mDescription.setVisibility(GONE);
        }

        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
        setBackgroundResource(typedValue.resourceId);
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
     * A resource id always shows the description, even when its string is empty.
     */
    public void setDescription(@StringRes int description) {
        mDescription.setText(description);
        mDescription.setVisibility(VISIBLE);
    }

    @Override public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Only this view's enabled flag and alpha change; the child text views keep their own
        // enabled state.
        setAlpha(enabled ? 1f : .5f);
    }

    public void setTitle(CharSequence title) {
        mTitle.setText(title);
    }

    public void setTitle(@StringRes int title) {
        mTitle.setText(title);
    }
}
