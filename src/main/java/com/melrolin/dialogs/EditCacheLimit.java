/*
 * Shows a dialog where the user types a number and, on OK, stores it as one channel's cache limit.
 * newInstance puts the channel id in the fragment arguments, and onCreateDialog copies it into the
 * id field and wires OK to process. process parses the text on the UI thread, then updates the
 * channel row on a new thread.
 */
package com.melrolin.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.melrolin.R;
import com.melrolin.database.DB;

import com.afollestad.materialdialogs.MaterialDialog;

public class EditCacheLimit extends DialogFragment {

    /**
     * Row id of the channel to update. It is read from the arguments in onCreateDialog, so it is
     * set before the OK button can reach process.
     */
    private long id;

    public static DialogFragment newInstance(long id) {
        Bundle args = new Bundle();
        args.putLong("id", id);
        EditCacheLimit fragment = new EditCacheLimit();
        fragment.setArguments(args);
        return fragment;
    }

    private void process(View root) {
        EditText climitView = root.findViewById(R.id.editText1);
        Activity activity = getActivity();
        try {
            // Empty text, non-numeric text or a value outside int range throws
            // NumberFormatException, which jumps to the toast below without starting the update.
            final int climit = Integer.valueOf(climitView.getText().toString().trim());
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    ContentValues cv = new ContentValues();
                    // The sign is dropped: an entry of " -5 " trims to -5 and is stored as 5.
                    cv.put("ch_climit", Math.abs(climit));
                    // The stored etag and last-check values are cleared in the same update as the
                    // new limit.
                    cv.putNull("ch_etag");
                    cv.putNull("ch_lastcheck");
                    activity.getContentResolver().update(DB.Channel.CONTENT_URI, cv, "_id = ?", new String[]{String.valueOf(id)});
                }
            })).start();
        } catch(NumberFormatException e) {
            Toast.makeText(getActivity(), R.string.not_an_integer, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View root = getActivity().getLayoutInflater().inflate(R.layout.dialog_cache_limit, null);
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
