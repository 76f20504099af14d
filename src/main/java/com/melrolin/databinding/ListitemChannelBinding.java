/*
 * Holds the views of one inflated listitem_channel layout: a RelativeLayout root, a rounded-corner
 * icon, three status images and two text views. inflate creates the view tree and passes its root
 * to bind. bind finds each child by id and constructs the binding only when all six are present,
 * throwing otherwise. Each instance therefore keeps references to one row's children, so they can
 * be reached later without new lookups.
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

public final class ListitemChannelBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageViewRoundedCorners iconSeries;

  @NonNull
  public final ImageView imageViewAutoDownload;

  @NonNull
  public final ImageView imageViewAutonotification;

  @NonNull
  public final ImageView imageViewDisabled;

  @NonNull
  public final TextView textView7;

  @NonNull
  public final TextView title;

  private ListitemChannelBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageViewRoundedCorners iconSeries, @NonNull ImageView imageViewAutoDownload,
      @NonNull ImageView imageViewAutonotification, @NonNull ImageView imageViewDisabled,
      @NonNull TextView textView7, @NonNull TextView title) {
    this.rootView = rootView;
    this.iconSeries = iconSeries;
    this.imageViewAutoDownload = imageViewAutoDownload;
    this.imageViewAutonotification = imageViewAutonotification;
    this.imageViewDisabled = imageViewDisabled;
    this.textView7 = textView7;
    this.title = title;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListitemChannelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListitemChannelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached so that this method returns the layout root. The parent only
    // provides layout parameters, and addView attaches it when asked.
    View root = inflater.inflate(R.layout.listitem_channel, parent, false);
    if (attachToParent) {
      // parent must be non-null here, or this call throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListitemChannelBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // The six lookups run in declaration order, and the first null result jumps to the throw below
    // with id still set. If the icon and the title were both missing, only icon_series would be
    // reported.
    missingId: {
      id = R.id.icon_series;
      // The generic lookup casts at this assignment, so a view with this id that is not an
      // ImageViewRoundedCorners throws ClassCastException.
      ImageViewRoundedCorners iconSeries = ViewBindings.findChildViewById(rootView, id);
      if (iconSeries == null) {
        break missingId;
      }

      id = R.id.imageViewAutoDownload;
      ImageView imageViewAutoDownload = ViewBindings.findChildViewById(rootView, id);
      if (imageViewAutoDownload == null) {
        break missingId;
      }

      id = R.id.imageViewAutonotification;
      ImageView imageViewAutonotification = ViewBindings.findChildViewById(rootView, id);
      if (imageViewAutonotification == null) {
        break missingId;
      }

      id = R.id.imageViewDisabled;
      ImageView imageViewDisabled = ViewBindings.findChildViewById(rootView, id);
      if (imageViewDisabled == null) {
        break missingId;
      }

      id = R.id.textView7;
      TextView textView7 = ViewBindings.findChildViewById(rootView, id);
      if (textView7 == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Requires the given root to be a RelativeLayout, or the cast throws ClassCastException.
      return new ListitemChannelBinding((RelativeLayout) rootView, iconSeries, imageViewAutoDownload,
          imageViewAutonotification, imageViewDisabled, textView7, title);
    }
    // The numeric id is turned into its package:type/entry name so the message names the missing
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
