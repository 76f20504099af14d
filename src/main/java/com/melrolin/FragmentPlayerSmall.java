/*
 * Compact player fragment that inflates fragment_player_small and gives FragmentPlayerAbstract the
 * circled play and pause icons. Once the activity is created, it tells a Melrolin host that the
 * player is not expanded. A tap on linearLayout4 tells the host it is expanded and, with a fade,
 * replaces whatever sits in fragment1 with a new FragmentPlayerMedium.
 */
package com.melrolin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class FragmentPlayerSmall extends FragmentPlayerAbstract {

    @Override
    int getPlayImageResource() {
        return R.drawable.ic_play_with_circle;
    }

    @Override
    int getPauseImageResource() {
        return R.drawable.ic_pause_with_circle;
    }

    @Override
    void onDuration(int duration) {

    }

    @Override
    void onProgress(int progress) {

    }

    @Override
    void onBuffering(int percent) {

    }

    @Override
    protected void setSpeed(float speed) {

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_player_small, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Captured as a final local so the click listener can use it. It stays null when the host
        // is not a Melrolin.
        final Melrolin finalMelrolinActivity;
        if (getActivity() instanceof Melrolin) {
            finalMelrolinActivity = (Melrolin) getActivity();
            finalMelrolinActivity.userWantsPlayerExpanded(false);
        } else {
            finalMelrolinActivity = null;
        }
        // getView() is non-null here because onCreateView has already returned the inflated
        // layout.
        getView().findViewById(R.id.linearLayout4).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The host is told first, so it is marked expanded even if the transaction below
                // throws.
                if (finalMelrolinActivity != null) {
                    finalMelrolinActivity.userWantsPlayerExpanded(true);
                }

                try {
                    // commit() throws IllegalStateException once the fragment manager has saved
                    // its state. The catch only prints the trace, so a late tap does not crash the
                    // app.
                    getFragmentManager().beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).replace(R.id.fragment1, Fragment.instantiate(getActivity(), FragmentPlayerMedium.class.getName())).commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        });
    }

}
