/*
 * Binds the OPML progress dialog layout, a LinearLayout root with a title and a message TextView,
 * so progress code can update both texts through final fields. The inflate overloads build the
 * root and pass it to bind, which requires both children to be present.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrolin.R;

public final class DialogOpmlProgressBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView message;

  @NonNull
  public final TextView title;

  private DialogOpmlProgressBinding(@NonNull LinearLayout rootView, @NonNull TextView message,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.message = message;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogOpmlProgressBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogOpmlProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is false here even when attachToParent is true; the root is added to parent
    // afterwards, so the binding's root stays the layout root either way. parent must be non-null
    // whenever attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_opml_progress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogOpmlProgressBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.message;
      // message is looked up before title, so when neither exists only message is named in the
      // exception.
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new DialogOpmlProgressBinding((LinearLayout) rootView, message, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
