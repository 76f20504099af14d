/*
 * Floating player menu pinned to the bottom-end corner of the screen. Each button forwards its
 * view id to the listener given through setClickListener, and the host decides what that id does.
 * onViewCreated hides the episode-only buttons when nothing is current, shows the speed, starts a
 * one-time reveal animation and wires the buttons. onStart sizes the window to its content, and
 * fixPadding strips the padding, margins and backgrounds the framework puts around that content.
 */
package com.melrolin.dialogs;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.melrolin.R;
import com.melrolin.databinding.MediumPlayerMenuBinding;
import com.melrolin.media.playback.Playback;
import com.melrolin.premium.MembershipUtils;
import com.melrolin.utils.UiUtils;

public class MediumPlayerMenuDialogFragment extends DialogFragment {

    private MediumPlayerMenuBinding binding;
    /**
     * May be null. In that case the buttons only dismiss the dialog, and the speed buttons do
     * nothing.
     */
    private IMenuItemClickListener mClickListener;

    public interface IMenuItemClickListener {
        void onItemClicked(int id);
    }

    private void episodeInfoClicked() {
        if (mClickListener != null)
            mClickListener.onItemClicked(R.id.episode_info);
        dismiss();
    }

    /**
     * Walks up from the content's parent through every ancestor ViewGroup, zeroing padding and
     * margins and making backgrounds transparent, so only the inflated layout's own shape is
     * visible. It does nothing when the binding is null, that is, before onCreateView or after
     * onDestroyView.
     */
    private void fixPadding() {
        if (binding != null) {
            ViewParent view = binding.getRoot().getParent();
            while (view != null && view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                viewGroup.setPadding(0, 0, 0, 0);
                viewGroup.setBackgroundColor(Color.TRANSPARENT);
                if (viewGroup.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ((ViewGroup.MarginLayoutParams) viewGroup.getLayoutParams()).setMargins(0,0,0,0);
                }
                view = view.getParent();
            }
        }
    }

    private void fullscreenCarModeClicked() {
        if (mClickListener != null)
            mClickListener.onItemClicked(R.id.fullscreen_carmode);
        dismiss();
    }

    private void menuButtonClicked() {
        dismiss();
    }

    public static MediumPlayerMenuDialogFragment newInstance() {
        return new MediumPlayerMenuDialogFragment();
    }

    private void observeUi() {
        binding.menuButton.setOnClickListener(v -> menuButtonClicked());
        binding.fullscreenCarmode.setOnClickListener(v -> fullscreenCarModeClicked());
        binding.playbackSpeedDecrease.setOnClickListener(v -> playbackSpeedDecreaseClicked());
        binding.playbackSpeed.setOnClickListener(v -> playbackSpeedResetClicked());
        binding.playbackSpeedIncrease.setOnClickListener(v -> playbackSpeedIncreaseClicked());
        binding.episodeInfo.setOnClickListener(v -> episodeInfoClicked());
        binding.removeCurrent.setOnClickListener(v -> removeCurrentClicked());
    }

    /**
     * The speed buttons don't dismiss the menu, so they can be tapped repeatedly. The label
     * changes only when setSpeed is called again.
     */
    private void playbackSpeedDecreaseClicked() {
        if (mClickListener != null)
            mClickListener.onItemClicked(R.id.playback_speed_decrease);
    }

    private void playbackSpeedIncreaseClicked() {
        if (mClickListener != null)
            mClickListener.onItemClicked(R.id.playback_speed_increase);
    }

    private void playbackSpeedResetClicked() {
        if (mClickListener != null)
            mClickListener.onItemClicked(R.id.playback_speed);
    }

    private void removeCurrentClicked() {
        if (mClickListener != null)
            mClickListener.onItemClicked(R.id.remove_current);
        dismiss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        final Window window = dialog.getWindow();

        final WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.gravity = Gravity.END | Gravity.BOTTOM;
        attributes.x = 0;
        // Vertical offset from the bottom edge: 49.8dp, plus R.dimen.ad_height when the user is
        // not a premium member.
        attributes.y =
                UiUtils.dpToPx(getContext(), 49.8f)
                        + (!MembershipUtils.isPremiumMember(getContext()) ?
                        getResources().getDimensionPixelSize(R.dimen.ad_height) : 0);

        window.setAttributes(attributes);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        binding = MediumPlayerMenuBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropped so the fragment holds no reference to the destroyed views.
        binding = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // On Android 10 and later the padding is stripped again on resume, in addition to the call
        // from onStart.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            fixPadding();
        }
    }

    @Override
    public void onStart() {
        // Copies the current attributes so the gravity and offsets set in onCreateDialog are kept.
        // Only the size changes, to wrap the content.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(getDialog().getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        super.onStart();
        // Applied after super.onStart, which shows the dialog, so the size takes effect on the
        // visible window.
        getDialog().getWindow().setAttributes(params);

        fixPadding();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The remove and episode-info buttons show only when Playback.currentId() is not -1.
        binding.removeCurrent.setVisibility(Playback.currentId() != -1 ?
                View.VISIBLE : View.GONE);

        binding.episodeInfo.setVisibility(Playback.currentId() != -1 ?
                View.VISIBLE : View.GONE);

        setSpeed(Playback.getPlaybackSpeed(getContext()));

        // The reveal needs the view's measured size, so it waits for the first layout. The
        // listener removes itself at once, so the animation plays only that one time.
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                v.removeOnLayoutChangeListener(this);

                final AnimatorSet set = new AnimatorSet();
                final int cx = view.getWidth();
                final int cy = view.getHeight();
                // The circle is centred on the bottom-right corner and its final radius is the
                // diagonal, which covers the whole view. For example, a 300 by 400 px view gives a
                // radius of 500.
                final float radius = (float) Math.hypot(cx, cy);

                final Animator animator = ViewAnimationUtils.createCircularReveal(
                        view, cx, cy, 0f, radius
                );
                animator.setDuration(350L);

                final ValueAnimator alpha = ValueAnimator.ofFloat(0f, 1f);
                alpha.addUpdateListener(animation -> view.setAlpha((float) animation.getAnimatedValue()));
                alpha.setDuration(350L);

                // A fade from transparent to opaque runs alongside the reveal, and both last 350
                // ms.
                set.playTogether(animator, alpha);
                set.start();
            }
        });

        observeUi();
    }

    public void setClickListener(IMenuItemClickListener clickListener) {
        this.mClickListener = clickListener;
    }

    /**
     * Uses binding, so it must be called between onCreateView and onDestroyView. A speed of zero
     * or below leaves the label unchanged. A speed of 1.25 becomes "1.3x" in locales that use a
     * point as the decimal separator.
     */
    public void setSpeed(float speed) {
        if (speed > 0) {
            binding.playbackSpeed.setText(
                    String.format("%.1fx", speed)
            );
        }
    }
}
