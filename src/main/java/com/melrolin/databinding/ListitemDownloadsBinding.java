/*
 * Gives typed access to eight views of the listitem_downloads layout: title, subtitle, status
 * text, progress bar, progress text, icon, a LockUnlockButton and an inner LinearLayout. The
 * inflate overloads create the layout and pass its root to bind. bind checks each id in a fixed
 * order and stops at the first missing one. Only when all eight are found does it build the holder
 * through the private constructor. The root is reachable only through getRoot.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrolin.R;
import com.melrolin.customviews.ImageViewRoundedCorners;
import com.melrolin.customviews.LockUnlockButton;

public final class ListitemDownloadsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView downloadProgressTextView;

  @NonNull
  public final ImageViewRoundedCorners iconSeries;

  @NonNull
  public final LinearLayout linearLayout1;

  @NonNull
  public final LockUnlockButton lockUnlockButton;

  @NonNull
  public final ProgressBar progressBar1;

  @NonNull
  public final TextView statusMessage;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  private ListitemDownloadsBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView downloadProgressTextView,
      @NonNull ImageViewRoundedCorners iconSeries, @NonNull LinearLayout linearLayout1,
      @NonNull LockUnlockButton lockUnlockButton, @NonNull ProgressBar progressBar1,
      @NonNull TextView statusMessage, @NonNull TextView subtitle, @NonNull TextView title) {
    this.rootView = rootView;
    this.downloadProgressTextView = downloadProgressTextView;
    this.iconSeries = iconSeries;
    this.linearLayout1 = linearLayout1;
    this.lockUnlockButton = lockUnlockButton;
    this.progressBar1 = progressBar1;
    this.statusMessage = statusMessage;
    this.subtitle = subtitle;
    this.title = title;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListitemDownloadsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is returned detached for the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListitemDownloadsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false keeps root as the layout's own top view, which bind
    // needs. The optional addView afterwards needs a non-null parent.
    View root = inflater.inflate(R.layout.listitem_downloads, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListitemDownloadsBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing and reports its id.
    int id;
    // Each failed lookup breaks out of this labeled block with id set to the missing view,
    // skipping the remaining lookups. Control can only leave the block normally through the return
    // at its end.
    missingId: {
      id = R.id.download_progress_text_view;
      TextView downloadProgressTextView = ViewBindings.findChildViewById(rootView, id);
      if (downloadProgressTextView == null) {
        break missingId;
      }

      id = R.id.icon_series;
      ImageViewRoundedCorners iconSeries = ViewBindings.findChildViewById(rootView, id);
      if (iconSeries == null) {
        break missingId;
      }

      id = R.id.linearLayout1;
      LinearLayout linearLayout1 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout1 == null) {
        break missingId;
      }

      // findChildViewById is generic, so a view with this id but a different class fails here with
      // ClassCastException rather than returning null.
      id = R.id.lock_unlock_button;
      LockUnlockButton lockUnlockButton = ViewBindings.findChildViewById(rootView, id);
      if (lockUnlockButton == null) {
        break missingId;
      }

      id = R.id.progressBar1;
      ProgressBar progressBar1 = ViewBindings.findChildViewById(rootView, id);
      if (progressBar1 == null) {
        break missingId;
      }

      id = R.id.status_message;
      TextView statusMessage = ViewBindings.findChildViewById(rootView, id);
      if (statusMessage == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root must be a RelativeLayout or this cast fails.
      return new ListitemDownloadsBinding((RelativeLayout) rootView, downloadProgressTextView,
          iconSeries, linearLayout1, lockUnlockButton, progressBar1, statusMessage, subtitle,
          title);
    }
    // For example, if status_message is absent, the five earlier lookups have passed and id is
    // R.id.status_message. The exception then names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
