/*
 * Binds the cache-limit dialog layout: a RelativeLayout root, one EditText and one TextView,
 * exposed as final fields for the dialog code to read and fill. The inflate overloads produce the
 * root view and hand it to bind, which fails as soon as either child id is absent.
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

public final class DialogCacheLimitBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final EditText editText1;

  @NonNull
  public final TextView textView1;

  private DialogCacheLimitBinding(@NonNull RelativeLayout rootView, @NonNull EditText editText1,
      @NonNull TextView textView1) {
    this.rootView = rootView;
    this.editText1 = editText1;
    this.textView1 = textView1;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCacheLimitBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCacheLimitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_cache_limit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCacheLimitBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.editText1;
      // Lookups run in field order, so when both views are missing only editText1 is reported and
      // the second lookup is never reached.
      EditText editText1 = ViewBindings.findChildViewById(rootView, id);
      if (editText1 == null) {
        break missingId;
      }

      id = R.id.textView1;
      TextView textView1 = ViewBindings.findChildViewById(rootView, id);
      if (textView1 == null) {
        break missingId;
      }

      return new DialogCacheLimitBinding((RelativeLayout) rootView, editText1, textView1);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Example: if editText1 is found but textView1 is not, id still holds R.id.textView1 when the
    // block is left, so the message ends with that id's full resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
