/*
 * Builds a typed holder for the R.layout.activity_subscribe2 view tree. The inflate overloads
 * create the tree and pass it to bind, which looks up the banner container, sliding tab layout and
 * view pager by id and stores them in final fields. Callers use getRoot as the content view and
 * use the fields to reach the children without further lookups. Both paths end in bind, so a
 * layout that lacks one of these ids fails when the binding is created rather than later.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.example.android.common.view.SlidingTabLayout;
import com.melrolin.R;
import com.melrolin.ads.BannerAdContainer;

public final class ActivitySubscribe2Binding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final BannerAdContainer bannerContainer;

  @NonNull
  public final SlidingTabLayout slidingtablayout;

  @NonNull
  public final ViewPager viewpager;

  private ActivitySubscribe2Binding(@NonNull RelativeLayout rootView,
      @NonNull BannerAdContainer bannerContainer, @NonNull SlidingTabLayout slidingtablayout,
      @NonNull ViewPager viewpager) {
    this.rootView = rootView;
    this.bannerContainer = bannerContainer;
    this.slidingtablayout = slidingtablayout;
    this.viewpager = viewpager;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySubscribe2Binding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root gets no layout params from a container and is returned
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySubscribe2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is always inflated with attach set to false, so parent only supplies layout params.
    // Attaching is done by the explicit addView below, so a true attachToParent needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.activity_subscribe2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySubscribe2Binding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so a break out of this block leaves it naming the view that
    // was not found. Lookups run in field order, and the first one not found is reported.
    missingId: {
      id = R.id.banner_container;
      BannerAdContainer bannerContainer = ViewBindings.findChildViewById(rootView, R.id.banner_container);
      if (bannerContainer == null) {
        break missingId;
      }

      id = R.id.slidingtablayout;
      SlidingTabLayout slidingtablayout = ViewBindings.findChildViewById(rootView, R.id.slidingtablayout);
      if (slidingtablayout == null) {
        break missingId;
      }

      id = R.id.viewpager;
      ViewPager viewpager = ViewBindings.findChildViewById(rootView, R.id.viewpager);
      if (viewpager == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the supplied root is not a RelativeLayout.
      return new ActivitySubscribe2Binding((RelativeLayout) rootView, bannerContainer,
          slidingtablayout, viewpager);
    }
    // getResourceName gives the package:type/entry form, so a layout without the view pager
    // produces a message ending in "id/viewpager".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
