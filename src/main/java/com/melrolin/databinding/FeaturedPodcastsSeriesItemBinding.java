/*
 * Binds one series row of the featured-podcasts list: a ConstraintLayout root with a
 * rounded-corner image, a sponsored badge, a subscribe button, tags and a title. Callers either
 * inflate a new row through inflate or bind an existing row view. bind resolves the five children
 * in order and throws at the first one that is missing.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrolin.R;
import com.melrolin.customviews.ImageViewRoundedCorners;
import com.melrolin.customviews.SubscribeButton;

public final class FeaturedPodcastsSeriesItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Typed as ImageViewRoundedCorners, so the layout's image view must be that class or a subclass;
   * otherwise the assignment in bind fails with ClassCastException.
   */
  @NonNull
  public final ImageViewRoundedCorners image;

  @NonNull
  public final TextView sponsoredContentBadge;

  /**
   * The same typing rule as image applies to this SubscribeButton.
   */
  @NonNull
  public final SubscribeButton subscribeButton;

  @NonNull
  public final AppCompatTextView tags;

  @NonNull
  public final AppCompatTextView title;

  private FeaturedPodcastsSeriesItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageViewRoundedCorners image, @NonNull TextView sponsoredContentBadge,
      @NonNull SubscribeButton subscribeButton, @NonNull AppCompatTextView tags,
      @NonNull AppCompatTextView title) {
    this.rootView = rootView;
    this.image = image;
    this.sponsoredContentBadge = sponsoredContentBadge;
    this.subscribeButton = subscribeButton;
    this.tags = tags;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FeaturedPodcastsSeriesItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FeaturedPodcastsSeriesItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach off gives the row the parent's layout params without adding it,
    // which suits containers that add their children themselves. A true attachToParent adds the
    // row at once.
    View root = inflater.inflate(R.layout.featured_podcasts_series_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FeaturedPodcastsSeriesItemBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.image;
      ImageViewRoundedCorners image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.sponsored_content_badge;
      TextView sponsoredContentBadge = ViewBindings.findChildViewById(rootView, id);
      if (sponsoredContentBadge == null) {
        break missingId;
      }

      id = R.id.subscribe_button;
      SubscribeButton subscribeButton = ViewBindings.findChildViewById(rootView, id);
      if (subscribeButton == null) {
        break missingId;
      }

      id = R.id.tags;
      AppCompatTextView tags = ViewBindings.findChildViewById(rootView, id);
      if (tags == null) {
        break missingId;
      }

      id = R.id.title;
      AppCompatTextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Reached only when all five lookups return views; the row root is then cast to
      // ConstraintLayout, which throws ClassCastException if the layout root is another type.
      return new FeaturedPodcastsSeriesItemBinding((ConstraintLayout) rootView, image,
          sponsoredContentBadge, subscribeButton, tags, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Example: with image and sponsored_content_badge present but subscribe_button absent, id
    // holds R.id.subscribe_button and that name is reported, while tags and title are never
    // searched.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
