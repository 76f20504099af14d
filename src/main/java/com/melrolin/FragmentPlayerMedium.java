/*
 * Player with a seek bar, elapsed and total time labels, a speed label and an optional menu. The
 * bar's maximum comes from each song's duration, and its position follows playback at whole-second
 * changes. Dragging the bar shows a percentage and seeks on release. Speed changes go to the
 * service as custom actions; the service's new speed returns through playback state into setSpeed.
 * The menu dialog maps item ids to speed actions, deletion, fullscreen or episode info. Collapsing
 * replaces this fragment with FragmentPlayerSmall in container fragment1.
 */
package com.melrolin;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melrolin.database.DB;
import com.melrolin.dialogs.MediumPlayerMenuDialogFragment;
import com.melrolin.media.playback.Playback;
import com.melrolin.utils.DialogUtils;
import com.melrolin.utils.Misc;

public class FragmentPlayerMedium extends FragmentPlayerAbstract implements SeekBar.OnSeekBarChangeListener {

    private SeekBar vSeekBar;
    private TextView vProgress, vDuration, vSpeedText;
    private MediumPlayerMenuDialogFragment mMenu;
    /**
     * True between start and stop of a drag. While set, playback updates do not move the bar under
     * the finger.
     */
    private boolean mIsSeekBarBeingTouched = false;
    /**
     * A reused buffer for time formatting; it is cleared before each format.
     */
    private StringBuilder sb = new StringBuilder();


    /**
     * Fades to the small player. commitAllowingStateLoss lets the swap go ahead even after the
     * activity has saved its state.
     */
    protected void collapsePlayer() {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        Fragment fragment = Fragment.instantiate(getActivity(), FragmentPlayerSmall.class.getName());
        fragmentTransaction.replace(R.id.fragment1, fragment).commitAllowingStateLoss();
    }

    /**
     * From the menu, the service is asked only when Playback.canDecreaseSpeed allows it. Other
     * callers (fromDialog false) send the action unconditionally.
     */
    private void decreasePlaybackSpeed(boolean fromDialog) {
        if (!fromDialog || Playback.canDecreaseSpeed(getContext())) {
            controls.sendCustomAction("com.melrolin.DECREASE_SPEED", null);
        }
    }

    /**
     * Same rule as decrease. The speed label tap passes false, so it always sends the request.
     */
    private void increasePlaybackSpeed(boolean fromDialog) {
        if (!fromDialog || Playback.canIncreaseSpeed(getContext())) {
            controls.sendCustomAction("com.melrolin.INCREASE_SPEED", null);
        }
    }

    private void resetPlaybackSpeed() {
        controls.sendCustomAction("com.melrolin.RESET_SPEED", null);
    }

    @Override
    int getPauseImageResource() {
        return R.drawable.ic_pause_with_circle;
    }

    @Override
    int getPlayImageResource() {
        return R.drawable.ic_play_with_circle;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        vSpeedText = getView().findViewById(R.id.textView4);
        vSeekBar = getView().findViewById(R.id.seekBar1);
        vSeekBar.setOnSeekBarChangeListener(this);
        vProgress = getView().findViewById(R.id.textView2);
        vDuration = getView().findViewById(R.id.textView3);
        if (getView().findViewById(R.id.linearLayout4) != null)
            getView().findViewById(R.id.linearLayout4).setOnClickListener((v) -> collapsePlayer());
        if (mIconSeries != null)
            mIconSeries.setOnClickListener((v) -> collapsePlayer());

        // Shows the stored speed before any connection exists; later values come from playback
        // state.
        setSpeed(Playback.getPlaybackSpeed(getContext()));
        vSpeedText.setOnClickListener((v) -> increasePlaybackSpeed(false));
        // Returning true consumes the long press, so the click handler does not also increase the
        // speed.
        vSpeedText.setOnLongClickListener((v) -> {
            resetPlaybackSpeed();
            return true;
        });
        // The menu button is optional; without it there is no menu dialog and mMenu stays null.
        View btnMenu = getView().findViewById(R.id.button7);
        if (btnMenu != null) {
            mMenu = MediumPlayerMenuDialogFragment.newInstance();
            mMenu.setClickListener(id -> {
                switch (id) {
                    case R.id.playback_speed_decrease:
                        decreasePlaybackSpeed(true);
                        break;
                    case R.id.playback_speed_increase:
                        increasePlaybackSpeed(true);
                        break;
                    case R.id.playback_speed:
                        resetPlaybackSpeed();
                        break;
                    case R.id.remove_current:
                        // Deletes the episode that is currently playing.
                        CommonMethods.deletePodcast(getActivity().getApplicationContext(), Playback.currentId());
                        break;
                    case R.id.fullscreen_carmode:
                        getActivity().startActivity(new Intent(getActivity(), ActivityFullscreen.class));
                        break;
                    case R.id.episode_info:
                        // The episode browser opens filtered to the current episode's row and
                        // starts at its id.
                        Intent intent = new Intent(getActivity(), ActivityEpisodeBrowser.class);
                        intent.putExtra("startID", Playback.currentId());
                        intent.setData(DB.Episode.CONTENT_URI);
                        intent.putExtra("selection", "_id = ?");
                        intent.putExtra("selectionArgs", new String[]{String.valueOf(Playback.currentId())});
                        startActivity(intent);
                        break;

                }
            });
            btnMenu.setOnClickListener((v) -> {
                // Avoids showing the dialog a second time while it is already on screen.
                boolean dialogVisible = mMenu.getDialog() != null && mMenu.getDialog().isShowing();
                if (!dialogVisible)
                    DialogUtils.showDialog(mMenu, "MediumPlayerMenuDialogFragment", getActivity());

            });
            // A long press opens fullscreen directly, skipping the menu.
            btnMenu.setOnLongClickListener((v) -> {
                getActivity().startActivity(new Intent(getActivity(), ActivityFullscreen.class));
                return true;
            });


        }
    }

    @Override
    protected void onBuffering(int buffer) {
        // The buffer value is treated as a percentage of the bar. Example: buffer 50 with max
        // 600000 gives a secondary progress of 300000.
        if (vSeekBar != null)
            vSeekBar.setSecondaryProgress((int) ((buffer / 100.0) * vSeekBar.getMax()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_player_medium, container, false);
    }

    @Override
    public void onDestroyView() {
        // Dismisses a menu dialog that is still showing when the view goes away; mMenu is cleared
        // only in that case.
        if (mMenu != null && mMenu.getDialog() != null && mMenu.getDialog().isShowing()) {
            mMenu.dismiss();
            mMenu = null;
        }
        super.onDestroyView();
    }

    @Override
    void onDuration(int max) {

    }

    @Override
    protected void onNewSong(MediaMetadataCompat metadata) {
        super.onNewSong(metadata);
        // Runs after super so the bar's range matches the new song's duration in the metadata.
        vSeekBar.setMax((int) metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
    }

    @Override
    void onProgress(int progress) {
        // Only move the bar when the whole second changes and the user isn't dragging it
        if (vSeekBar != null && !mIsSeekBarBeingTouched && (vSeekBar.getProgress() / 1000) != (progress / 1000))
            vSeekBar.setProgress(progress);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // Rounded to one decimal. Example: 1234 of 6000 gives 20.566…, times 10 is 205.67,
            // which rounds to 206, giving 20.6%.
            double progressPercent = Math.round((double) seekBar.getProgress() / seekBar.getMax() * 100.0 * 10.0) / 10.0;
            onStatusMessage(progressPercent + "%");
        }

        // Runs for programmatic changes too, so both labels update whenever onProgress moves the
        // bar.
        sb.setLength(0);
        sb = Misc.formatMediaTime(sb, seekBar.getProgress());
        vProgress.setText(sb.toString());
        sb.setLength(0);
        sb = Misc.formatMediaTime(sb, vSeekBar.getMax());
        vDuration.setText(sb.toString());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mIsSeekBarBeingTouched = true;
    }

    /**
     * Clears the percentage text and seeks to where the finger was released. Before the first
     * connection controls is null, and no seek is sent.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mIsSeekBarBeingTouched = false;
        if (vStatus != null) vStatus.setText(null);
        if (controls != null)
            controls.seekTo(seekBar.getProgress());
    }

    @Override
    protected void setSpeed(float speed) {
        // A speed of 0 or below leaves the label as it was. Example: 1.5 shows "1.5x".
        if (speed > 0)
            vSpeedText.setText(String.format("%.1fx", (speed)));
        // The dialog's speed is updated only while it is showing.
        if (mMenu != null) {
            boolean dialogVisible = mMenu.getDialog() != null && mMenu.getDialog().isShowing();
            if (dialogVisible)
                mMenu.setSpeed(speed);
        }
    }

}
