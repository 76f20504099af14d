/*
 * Gives typed access to the listitem_playlist layout's icon, title, time-ago text, duration text,
 * play-progress text and two separator image views. inflate builds the layout and calls bind. bind
 * resolves seven ids in a fixed order and constructs the holder only when all of them exist.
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
import com.melrolin.customviews.ImageViewRoundedCorners;

public final class ListitemPlaylistBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageViewRoundedCorners iconSeries;

  @NonNull
  public final TextView metadataDuration;

  @NonNull
  public final ImageView metadataDurationSeparatorLeft;

  @NonNull
  public final TextView metadataPlayProgress;

  @NonNull
  public final ImageView metadataPlayProgressSeparatorLeft;

  @NonNull
  public final TextView metadataTimeAgo;

  @NonNull
  public final TextView title;

  private ListitemPlaylistBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageViewRoundedCorners iconSeries, @NonNull TextView metadataDuration,
      @NonNull ImageView metadataDurationSeparatorLeft, @NonNull TextView metadataPlayProgress,
      @NonNull ImageView metadataPlayProgressSeparatorLeft, @NonNull TextView metadataTimeAgo,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.iconSeries = iconSeries;
    this.metadataDuration = metadataDuration;
    this.metadataDurationSeparatorLeft = metadataDurationSeparatorLeft;
    this.metadataPlayProgress = metadataPlayProgress;
    this.metadataPlayProgressSeparatorLeft = metadataPlayProgressSeparatorLeft;
    this.metadataTimeAgo = metadataTimeAgo;
    this.title = title;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListitemPlaylistBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the caller receives a detached root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListitemPlaylistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is kept unattached during inflation, so it is the layout's top view. A given parent
    // only sets layout params, and attachToParent true requires one.
    View root = inflater.inflate(R.layout.listitem_playlist, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListitemPlaylistBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing and reports its id.
    int id;
    // Lookup order decides the error. If both separator views are missing,
    // metadata_duration_separator_left is checked first and becomes the reported id.
    missingId: {
      id = R.id.icon_series;
      ImageViewRoundedCorners iconSeries = ViewBindings.findChildViewById(rootView, id);
      if (iconSeries == null) {
        break missingId;
      }

      id = R.id.metadata_duration;
      TextView metadataDuration = ViewBindings.findChildViewById(rootView, id);
      if (metadataDuration == null) {
        break missingId;
      }

      id = R.id.metadata_duration_separator_left;
      ImageView metadataDurationSeparatorLeft = ViewBindings.findChildViewById(rootView, id);
      if (metadataDurationSeparatorLeft == null) {
        break missingId;
      }

      id = R.id.metadata_play_progress;
      TextView metadataPlayProgress = ViewBindings.findChildViewById(rootView, id);
      if (metadataPlayProgress == null) {
        break missingId;
      }

      // A view with this id that is not an ImageView throws ClassCastException here, which the
      // missing-view message does not cover.
      id = R.id.metadata_play_progress_separator_left;
      ImageView metadataPlayProgressSeparatorLeft = ViewBindings.findChildViewById(rootView, id);
      if (metadataPlayProgressSeparatorLeft == null) {
        break missingId;
      }

      id = R.id.metadata_time_ago;
      TextView metadataTimeAgo = ViewBindings.findChildViewById(rootView, id);
      if (metadataTimeAgo == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // All seven lookups passed. The root must be a RelativeLayout for this cast to succeed, and
      // the holder then keeps these references in final fields.
      return new ListitemPlaylistBinding((RelativeLayout) rootView, iconSeries, metadataDuration,
          metadataDurationSeparatorLeft, metadataPlayProgress, metadataPlayProgressSeparatorLeft,
          metadataTimeAgo, title);
    }
    // For example, a layout lacking only title passes six lookups and leaves id at R.id.title. The
    // exception then carries that id's package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
