/*
 * Makes an image button checkable, keeping the checked flag itself and showing it in two ways. The
 * image alpha is full when checked and faded when not, and the state_checked drawable state lets
 * state-list drawables react as well. setChecked is the only place both displays change. When auto
 * toggle is on, performClick flips the state first and then runs the normal click handling.
 */
package com.melrolin.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * The lock button of a download row: checked = locked (drawn opaque), unchecked = unlocked
 * (drawn faded). With auto toggle on (the default) a click flips the state before the click
 * listener runs, so the listener reads the new state.
 */
public class LockUnlockButton extends AppCompatImageButton implements Checkable {

    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
    private static final float UNLOCKED_ALPHA = 0.35f;

    private boolean mChecked;
    private boolean mAutoToggleEnabled = true;

    public LockUnlockButton(Context context) {
        this(context, null);
    }

    public LockUnlockButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getDrawable() == null) {
            setImageResource(android.R.drawable.ic_lock_lock);
        }
        setBackground(null);
        // ImageButton makes itself focusable, which would keep list rows from getting clicks.
        setFocusable(false);
        // Starts faded to match mChecked being false; setChecked skips a value that has not
        // changed, so it could not apply this. 255 × 0.35 = 89.25, which rounds to 89.
        setImageAlpha(Math.round(255 * UNLOCKED_ALPHA));
    }

    /**
     * When off, clicks leave the state alone and the owner calls setChecked itself.
     */
    public void setAutoToggleEnabled(boolean enabled) {
        mAutoToggleEnabled = enabled;
    }

    @Override
    public boolean performClick() {
        if (mAutoToggleEnabled) {
            toggle();
        }
        return super.performClick();
    }

    @Override
    public void setChecked(boolean checked) {
        if (mChecked != checked) {
            mChecked = checked;
            setImageAlpha(checked ? 255 : Math.round(255 * UNLOCKED_ALPHA));
            refreshDrawableState();
        }
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks for one spare slot in the state array for state_checked, which mergeDrawableStates
        // fills only while checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }
}
