/*
 * Binds the footer layout for the episode series list, a FrameLayout root whose only required
 * child is an add-more button of type ButtonFlatTintAccentColor. inflate builds the root and bind
 * resolves the button, storing both in final fields.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrolin.R;
import com.melrolin.customviews.ButtonFlatTintAccentColor;

public final class FooterEpisodeSeriesListBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ButtonFlatTintAccentColor addMoreButton;

  private FooterEpisodeSeriesListBinding(@NonNull FrameLayout rootView,
      @NonNull ButtonFlatTintAccentColor addMoreButton) {
    this.rootView = rootView;
    this.addMoreButton = addMoreButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FooterEpisodeSeriesListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FooterEpisodeSeriesListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is never attached during inflation. parent only supplies layout params, and
    // addView attaches the root when attachToParent is true.
    View root = inflater.inflate(R.layout.footer_episode_series_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FooterEpisodeSeriesListBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.add_more_button;
      ButtonFlatTintAccentColor addMoreButton = ViewBindings.findChildViewById(rootView, id);
      if (addMoreButton == null) {
        break missingId;
      }

      // Only one lookup guards this cast. A missing add_more_button skips it, and a root that is
      // not a FrameLayout throws ClassCastException here.
      return new FooterEpisodeSeriesListBinding((FrameLayout) rootView, addMoreButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
