/*
 * Gives typed access to the icon, download icon, duration, time-ago text and title of the
 * listitem_episodes layout. The inflate overloads build the layout and defer to bind, which
 * resolves the five ids in order. It returns a holder only when every one is present; otherwise it
 * throws, naming the first absent id. The same bind can wrap a row that is already inflated.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrolin.R;
import com.melrolin.customviews.ImageViewRoundedCorners;
import com.melrolin.customviews.ImageViewTintBodyText2Color;

public final class ListitemEpisodesBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageViewRoundedCorners iconSeries;

  @NonNull
  public final ImageViewTintBodyText2Color metadataDownloadIcon;

  @NonNull
  public final TextView metadataDuration;

  @NonNull
  public final TextView metadataTimeAgo;

  @NonNull
  public final TextView title;

  private ListitemEpisodesBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageViewRoundedCorners iconSeries,
      @NonNull ImageViewTintBodyText2Color metadataDownloadIcon,
      @NonNull TextView metadataDuration, @NonNull TextView metadataTimeAgo,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.iconSeries = iconSeries;
    this.metadataDownloadIcon = metadataDownloadIcon;
    this.metadataDuration = metadataDuration;
    this.metadataTimeAgo = metadataTimeAgo;
    this.title = title;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListitemEpisodesBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root comes back detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListitemEpisodesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the parent shape layout params without attaching the root.
    // Attaching is a separate step, so root stays the layout's top view for bind. Passing
    // attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.listitem_episodes, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListitemEpisodesBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing and reports its id.
    int id;
    missingId: {
      id = R.id.icon_series;
      ImageViewRoundedCorners iconSeries = ViewBindings.findChildViewById(rootView, id);
      if (iconSeries == null) {
        break missingId;
      }

      // A view found under this id but of another class fails the implicit cast here with
      // ClassCastException, not with the missing-view error.
      id = R.id.metadata_download_icon;
      ImageViewTintBodyText2Color metadataDownloadIcon = ViewBindings.findChildViewById(rootView, id);
      if (metadataDownloadIcon == null) {
        break missingId;
      }

      id = R.id.metadata_duration;
      TextView metadataDuration = ViewBindings.findChildViewById(rootView, id);
      if (metadataDuration == null) {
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

      // Reached only after all five lookups succeed; a root other than a RelativeLayout fails this
      // cast.
      return new ListitemEpisodesBinding((RelativeLayout) rootView, iconSeries,
          metadataDownloadIcon, metadataDuration, metadataTimeAgo, title);
    }
    // getResourceName turns the int id saved before the failed lookup into a readable name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
