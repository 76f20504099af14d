/*
 * Holds the views of one inflated fragment_subscribe_opml layout: a RelativeLayout root and five
 * required children. inflate inflates the layout, optionally adds the root to a parent, and then
 * hands it to bind. bind resolves each child by id and builds the instance only when none is
 * missing. It throws otherwise, so callers get either a complete binding or an exception.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrolin.R;
import com.melrolin.customviews.ButtonFlatTintAccentColor;

public final class FragmentSubscribeOpmlBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout bannerContainer;

  @NonNull
  public final ButtonFlatTintAccentColor button7;

  @NonNull
  public final LinearLayout empty;

  @NonNull
  public final ListView list;

  @NonNull
  public final TextView textView1;

  private FragmentSubscribeOpmlBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout bannerContainer, @NonNull ButtonFlatTintAccentColor button7,
      @NonNull LinearLayout empty, @NonNull ListView list, @NonNull TextView textView1) {
    this.rootView = rootView;
    this.bannerContainer = bannerContainer;
    this.button7 = button7;
    this.empty = empty;
    this.list = list;
    this.textView1 = textView1;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSubscribeOpmlBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSubscribeOpmlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is hard-coded false so the method returns the layout's own root. The parent
    // only supplies layout parameters, and attaching happens on the next lines.
    View root = inflater.inflate(R.layout.fragment_subscribe_opml, parent, false);
    if (attachToParent) {
      // A null parent combined with attachToParent set to true fails here with
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSubscribeOpmlBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // The lookups run in declaration order. The first null one jumps past the return to the throw,
    // leaving id set to that view's resource.
    missingId: {
      id = R.id.banner_container;
      FrameLayout bannerContainer = ViewBindings.findChildViewById(rootView, id);
      if (bannerContainer == null) {
        break missingId;
      }

      id = R.id.button7;
      ButtonFlatTintAccentColor button7 = ViewBindings.findChildViewById(rootView, id);
      if (button7 == null) {
        break missingId;
      }

      // empty and list use framework ids from android.R rather than the app's R, so a missing one
      // is reported under the android package name.
      id = android.R.id.empty;
      LinearLayout empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = android.R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.textView1;
      TextView textView1 = ViewBindings.findChildViewById(rootView, id);
      if (textView1 == null) {
        break missingId;
      }

      // Throws ClassCastException if bind was given a root that is not a RelativeLayout.
      return new FragmentSubscribeOpmlBinding((RelativeLayout) rootView, bannerContainer, button7,
          empty, list, textView1);
    }
    // Converts the id recorded for the failed lookup into its readable resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
