/*
 * Shows a dialog for entering a username and password and, on OK, saves them as credentials for
 * one channel's feed link. The channel id goes through the fragment arguments into the id field in
 * onCreateDialog. process reads both text fields on the UI thread, then on a new thread looks up
 * the channel row by id and hands its ch_feedlink and the two strings to
 * Misc.savePodcastCredentials.
 */
package com.melrolin.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.melrolin.R;
import com.melrolin.database.DB;
import com.melrolin.utils.Misc;

import com.afollestad.materialdialogs.MaterialDialog;

public class EditUserPass extends DialogFragment {

    /**
     * Row id of the channel whose feed link keys the credentials. It is restored from the
     * arguments each time the dialog is created.
     */
    private long id;

    public static DialogFragment newInstance(long id) {
        Bundle args = new Bundle();
        args.putLong("id", id);
        EditUserPass fragment = new EditUserPass();
        fragment.setArguments(args);
        return fragment;
    }

    private void process(View root) {
        EditText usernameView = root.findViewById(R.id.editText1);
        EditText passwordView = root.findViewById(R.id.editText2);
        // Both values are taken exactly as typed, without trimming, and either may be empty.
        final String username = usernameView.getText().toString();
        final String password = passwordView.getText().toString();
        final Activity activity = getActivity();
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // The query runs off the UI thread. The feed link is read from the channel row
                // rather than passed in, so only the id has to survive in the arguments.
                Cursor c = activity.getContentResolver().query(
                        DB.Channel.CONTENT_URI, null, String.format("%s = ?", "_id"),
                        new String[]{String.valueOf(id)}, null);

                // If no row matches the id, nothing is saved and the user gets no feedback. The
                // cursor is closed on both paths.
                if (c.moveToFirst()) {
                    String feedlink = c.getString(c.getColumnIndex("ch_feedlink"));
                    Misc.savePodcastCredentials(activity, feedlink, username, password);
                }
                c.close();
            }
        })).start();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View root = getActivity().getLayoutInflater().inflate(R.layout.dialog_userpass, null);
        id = getArguments().getLong("id");

        return new MaterialDialog
                .Builder(getActivity())
                .customView(root, true)
                .negativeText(android.R.string.cancel)
                .positiveText(android.R.string.ok)
                .onPositive((v, which) -> process(root))
                .build();
    }
}
