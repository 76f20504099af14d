/*
 * Inflates the rounded_flat_button layout into a required parent and exposes its single TextView.
 * The parent is both the inflation target and the binding's root.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrolin.R;

public final class RoundedFlatButtonBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final TextView title;

  private RoundedFlatButtonBinding(@NonNull View rootView, @NonNull TextView title) {
    this.rootView = rootView;
    this.title = title;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static RoundedFlatButtonBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Checked explicitly because the views are attached to parent and it becomes the root.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // Attaching here means bind searches parent itself for title.
    inflater.inflate(R.layout.rounded_flat_button, parent);
    return bind(parent);
  }

  @NonNull
  public static RoundedFlatButtonBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be named in the error.
    int id;
    missingId: {
      // With only one required view, the only failure path reports title's resource name.
      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // No cast is applied to rootView, so any View containing a title child can be bound.
      return new RoundedFlatButtonBinding(rootView, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
