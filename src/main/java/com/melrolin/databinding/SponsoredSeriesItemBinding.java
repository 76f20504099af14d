/*
 * Maps the sponsored_series_item layout, whose root is a ConstraintLayout, onto typed fields for
 * its text views, guideline, rounded image and subscribe button. Creation always passes through
 * bind, which finds each child by id in declaration order and stops with a NullPointerException at
 * the first absent one. The root is exposed twice, through getRoot and through the public item
 * field, which hold the same object.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrolin.R;
import com.melrolin.customviews.ImageViewRoundedCorners;
import com.melrolin.customviews.SubscribeButton;

public final class SponsoredSeriesItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatTextView followersCount;

  @NonNull
  public final Guideline guidelineCenter;

  @NonNull
  public final ImageViewRoundedCorners image;

  /**
   * Refers to the root ConstraintLayout itself, not to a separate child.
   */
  @NonNull
  public final ConstraintLayout item;

  @NonNull
  public final AppCompatTextView sponsoredContentBadge;

  @NonNull
  public final SubscribeButton subscribeButton;

  @NonNull
  public final AppCompatTextView title;

  private SponsoredSeriesItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatTextView followersCount, @NonNull Guideline guidelineCenter,
      @NonNull ImageViewRoundedCorners image, @NonNull ConstraintLayout item,
      @NonNull AppCompatTextView sponsoredContentBadge, @NonNull SubscribeButton subscribeButton,
      @NonNull AppCompatTextView title) {
    this.rootView = rootView;
    this.followersCount = followersCount;
    this.guidelineCenter = guidelineCenter;
    this.image = image;
    this.item = item;
    this.sponsoredContentBadge = sponsoredContentBadge;
    this.subscribeButton = subscribeButton;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SponsoredSeriesItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the root detached and without container layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SponsoredSeriesItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false only shapes the layout parameters, so bind receives
    // the layout's own root instead of the parent.
    View root = inflater.inflate(R.layout.sponsored_series_item, parent, false);
    // When true, parent must be non-null or addView fails.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SponsoredSeriesItemBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be named in the error.
    int id;
    missingId: {
      id = R.id.followers_count;
      // A view with the right id but an incompatible class fails the typed assignment with
      // ClassCastException. An absent one ends the block and reaches the missing-view error.
      AppCompatTextView followersCount = ViewBindings.findChildViewById(rootView, id);
      if (followersCount == null) {
        break missingId;
      }

      id = R.id.guideline_center;
      // The guideline counts as required just like the visible views; its absence also aborts
      // binding.
      Guideline guidelineCenter = ViewBindings.findChildViewById(rootView, id);
      if (guidelineCenter == null) {
        break missingId;
      }

      id = R.id.image;
      ImageViewRoundedCorners image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      // findChildViewById never matches the view it starts from, so item is taken from the root
      // directly rather than looked up, and it cannot be the missing view.
      ConstraintLayout item = (ConstraintLayout) rootView;

      id = R.id.sponsored_content_badge;
      AppCompatTextView sponsoredContentBadge = ViewBindings.findChildViewById(rootView, id);
      if (sponsoredContentBadge == null) {
        break missingId;
      }

      id = R.id.subscribe_button;
      SubscribeButton subscribeButton = ViewBindings.findChildViewById(rootView, id);
      if (subscribeButton == null) {
        break missingId;
      }

      id = R.id.title;
      AppCompatTextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new SponsoredSeriesItemBinding((ConstraintLayout) rootView, followersCount,
          guidelineCenter, image, item, sponsoredContentBadge, subscribeButton, title);
    }
    // id holds the failed lookup. For example, it is subscribe_button when the first three
    // children and the badge exist but that button does not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
