/*
 * Shows a title and message in a plain dialog with no buttons. newInstance stores both in the
 * fragment arguments, so onCreateDialog can rebuild the same dialog when the fragment is
 * recreated.
 */
package com.melrolin.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;

public class TextDialog extends DialogFragment {

    public static DialogFragment newInstance(CharSequence title, CharSequence message) {
        Bundle args = new Bundle();
        args.putCharSequence("title", title);
        args.putCharSequence("message", message);
        TextDialog fragment = new TextDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        return new MaterialDialog
                .Builder(getActivity())
                .title(args.getCharSequence("title"))
                .content(args.getCharSequence("message"))
                .build();
    }
}
