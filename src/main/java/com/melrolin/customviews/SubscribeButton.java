/*
 * Shows a subscribed flag as a text view. setSubscribed stores the flag, sets the selected state
 * so a selector background or text colour can follow it, and swaps the label. The constructor
 * starts it unsubscribed, so any text from the layout is replaced by the subscribe label.
 */
package com.melrolin.customviews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.melrolin.R;

/**
 * The subscribe toggle of the directory's series rows: "subscribe" or "subscribed".
 */
public class SubscribeButton extends AppCompatTextView {

    private boolean mSubscribed;

    public SubscribeButton(Context context) {
        this(context, null);
    }

    public SubscribeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSubscribed(false);
    }

    public boolean isSubscribed() {
        return mSubscribed;
    }

    public void setSubscribed(boolean subscribed) {
        mSubscribed = subscribed;
        setSelected(subscribed);
        setText(getContext().getString(subscribed ? R.string.directory_subscribed : R.string.directory_subscribe));
    }
}
