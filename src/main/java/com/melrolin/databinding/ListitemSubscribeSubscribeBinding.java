/*
 * Gives typed access to the image view and text view of the listitem_subscribe_subscribe layout.
 * inflate builds the layout, and bind resolves imageView1 and then textView1 under the root. The
 * private constructor keeps the found views in final fields.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrolin.R;

public final class ListitemSubscribeSubscribeBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView imageView1;

  @NonNull
  public final TextView textView1;

  private ListitemSubscribeSubscribeBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView imageView1, @NonNull TextView textView1) {
    this.rootView = rootView;
    this.imageView1 = imageView1;
    this.textView1 = textView1;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListitemSubscribeSubscribeBinding inflate(@NonNull LayoutInflater inflater) {
    // This variant takes no parent; the caller places the detached root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListitemSubscribeSubscribeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so bind sees the layout's top view. A non-null parent is needed when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.listitem_subscribe_subscribe, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListitemSubscribeSubscribeBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing and reports its id.
    int id;
    missingId: {
      id = R.id.imageView1;
      ImageView imageView1 = ViewBindings.findChildViewById(rootView, id);
      if (imageView1 == null) {
        break missingId;
      }

      // Reached only when imageView1 was found. A missing textView1 breaks out with id still set
      // to it.
      id = R.id.textView1;
      TextView textView1 = ViewBindings.findChildViewById(rootView, id);
      if (textView1 == null) {
        break missingId;
      }

      // The cast requires the root to be a RelativeLayout.
      return new ListitemSubscribeSubscribeBinding((RelativeLayout) rootView, imageView1, textView1);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
