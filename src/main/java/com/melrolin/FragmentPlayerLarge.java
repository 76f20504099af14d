/*
 * Full-screen player that adds an episode description, a close button and a chapter spinner to the
 * medium player. Each new song starts a loadData task that reads the current episode's description
 * and chapters on a background thread. The description is then shown on the main thread, while the
 * spinner is hidden. Collapsing this player finishes its activity.
 */
package com.melrolin;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.melrolin.database.DB;
import com.melrolin.media.playback.Playback;

public class FragmentPlayerLarge extends FragmentPlayerMedium implements AdapterView.OnItemSelectedListener{

    /**
     * A private field separate from the inherited mContext; both are set to the application
     * context.
     */
    private Context mContext;
    private TextView vDescription;
    private Spinner vSpinner;
    /**
     * Cleared by the first onItemSelected call.
     */
    boolean firstStart = true;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContext = getActivity().getApplicationContext();
        vSpinner = getView().findViewById(R.id.spinner1);
        vDescription = getView().findViewById(R.id.textView6);
        // The close button ends the hosting activity.
        getView().findViewById(R.id.close_button).setOnClickListener(v -> getActivity().finish());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // This layout must also hold the ids the medium and abstract players look up.
        return inflater.inflate(R.layout.fragment_player_large, container, false);
    }


    /**
     * The fullscreen activity has no main-screen container to swap a smaller player into, so
     * collapsing closes it.
     */
    @Override
    protected void collapsePlayer() {
        getActivity().finish();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (firstStart)
            firstStart = false;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }


    @Override
    protected void onChapterChanged(int position, String s) {
        super.onChapterChanged(position, s);
    }

    @Override
    protected void onNewSong(MediaMetadataCompat metadata) {
        super.onNewSong(metadata);
        // Runs after super, so title, artwork and seek bar maximum are set first.
        // Playback.currentId() is read on the main thread when the song changes.
        new loadData().execute(new Long[] {Playback.currentId()});
    }

    /**
     * The fields are written in doInBackground and read in onPostExecute, which AsyncTask runs on
     * the main thread after the background step.
     */
    private class loadData extends AsyncTask<Long, Void, Void> {

        private SimpleCursorAdapter adapter = null;
        private String description = null;

        @Override
        protected Void doInBackground(Long... params) {
            long episodeId = params[0];
            // If no episode row matches, description stays null and the TextView is set to empty
            // text.
            Cursor dCursor = mContext.getContentResolver().query(DB.Episode.CONTENT_URI,
                    null,
                    "_id = ?",
                    new String[]{String.valueOf(episodeId)},
                    null);
            if (dCursor.moveToFirst()) {
                description = dCursor.getString(dCursor.getColumnIndex("ep_description"));
            }
            dCursor.close();

            // Chapters are linked through the episode's ep_hash, which the subquery looks up from
            // the episode _id.
            Cursor c = mContext.getContentResolver().query(DB.Chapter.CONTENT_URI,
                    null,
                    "cp_ep = (select ep_hash FROM episode WHERE _id = ? LIMIT 1)",
                    new String[]{String.valueOf(episodeId)},
                    null);

            if (c.getCount() > 0) {
                adapter = new SimpleCursorAdapter(mContext, android.R.layout.simple_spinner_item, c, new String[]{"cp_tt"}, new int[]{android.R.id.text1}, 0);
            }
            // The chapter spinner stays hidden (onPostExecute), so nothing reads the chapters.
            c.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The task can finish after the fragment has left its activity; its views are then
            // left alone.
            if (isDetached() || !isAdded()) return;

            vDescription.setText(description);
                // The spinner is hidden whatever the query found.
                vSpinner.setVisibility(View.GONE);
        }
    }

}
