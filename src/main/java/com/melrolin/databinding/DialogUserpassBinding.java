/*
 * Binds the dialog_userpass layout: a RelativeLayout root holding two EditText fields and a
 * TextView, exposed as final fields that the dialog reads input from. Both inflate overloads
 * return through bind, which checks the three ids in order and throws on the first one that is
 * absent.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrolin.R;

public final class DialogUserpassBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final EditText editText1;

  @NonNull
  public final EditText editText2;

  @NonNull
  public final TextView textView1;

  private DialogUserpassBinding(@NonNull RelativeLayout rootView, @NonNull EditText editText1,
      @NonNull EditText editText2, @NonNull TextView textView1) {
    this.rootView = rootView;
    this.editText1 = editText1;
    this.editText2 = editText2;
    this.textView1 = textView1;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogUserpassBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, leaving the root detached and without container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogUserpassBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_userpass, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogUserpassBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.editText1;
      EditText editText1 = ViewBindings.findChildViewById(rootView, id);
      if (editText1 == null) {
        break missingId;
      }

      id = R.id.editText2;
      EditText editText2 = ViewBindings.findChildViewById(rootView, id);
      if (editText2 == null) {
        break missingId;
      }

      id = R.id.textView1;
      TextView textView1 = ViewBindings.findChildViewById(rootView, id);
      if (textView1 == null) {
        break missingId;
      }

      // All three children must exist before the root cast; a root that is not a RelativeLayout
      // throws ClassCastException rather than the missing-view exception.
      return new DialogUserpassBinding((RelativeLayout) rootView, editText1, editText2, textView1);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Example: if editText1 is found and editText2 is missing, id is left at R.id.editText2, so
    // that id's resource name ends the message and textView1 is never searched.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
