/*
 * Binds activity_melrolin, the largest layout here. bind walks twelve ids beneath the root in a
 * fixed order, from banner_container to trumpet_carousel_container, and wraps the results together
 * with the root in a final holder. Field names are camel-case forms of the ids; for example,
 * media_route_button becomes mediaRouteButton. inflate creates the tree without attaching it,
 * optionally adds it to the parent, then calls bind. The first id that cannot be found stops
 * binding with a NullPointerException naming it, and no holder is returned.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.example.android.common.view.SlidingTabLayout;
import com.torverel.trumpet.ui.carousel.TrumpetCarouselView;
import com.melrolin.R;
import com.melrolin.ads.BannerAdContainer;
import com.melrolin.utils.CustomFontPagerTitleStrip;

/**
 * Holds the views of activity_melrolin. All thirteen bound views are required. contentFrame is
 * the root itself rather than a child.
 */
public final class ActivityMelrolinBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final BannerAdContainer bannerContainer;

  @NonNull
  public final RelativeLayout contentFrame;

  @NonNull
  public final View divider;

  @NonNull
  public final LinearLayout fragment1;

  @NonNull
  public final MediaRouteButton mediaRouteButton;

  @NonNull
  public final LinearLayout minicontainer;

  @NonNull
  public final TextView notificationmsg;

  @NonNull
  public final ViewPager pager;

  @NonNull
  public final CustomFontPagerTitleStrip pagertitlestrip;

  @NonNull
  public final SlidingTabLayout slidingtablayout;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TrumpetCarouselView trumpetCarousel;

  @NonNull
  public final FrameLayout trumpetCarouselContainer;

  private ActivityMelrolinBinding(@NonNull RelativeLayout rootView,
      @NonNull BannerAdContainer bannerContainer, @NonNull RelativeLayout contentFrame,
      @NonNull View divider, @NonNull LinearLayout fragment1,
      @NonNull MediaRouteButton mediaRouteButton, @NonNull LinearLayout minicontainer,
      @NonNull TextView notificationmsg, @NonNull ViewPager pager,
      @NonNull CustomFontPagerTitleStrip pagertitlestrip,
      @NonNull SlidingTabLayout slidingtablayout, @NonNull Toolbar toolbar,
      @NonNull TrumpetCarouselView trumpetCarousel,
      @NonNull FrameLayout trumpetCarouselContainer) {
    this.rootView = rootView;
    this.bannerContainer = bannerContainer;
    this.contentFrame = contentFrame;
    this.divider = divider;
    this.fragment1 = fragment1;
    this.mediaRouteButton = mediaRouteButton;
    this.minicontainer = minicontainer;
    this.notificationmsg = notificationmsg;
    this.pager = pager;
    this.pagertitlestrip = pagertitlestrip;
    this.slidingtablayout = slidingtablayout;
    this.toolbar = toolbar;
    this.trumpetCarousel = trumpetCarousel;
    this.trumpetCarouselContainer = trumpetCarouselContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMelrolinBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root receives no parent layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMelrolinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to build layout params. Passing false keeps the return value the
    // layout's own root view.
    View root = inflater.inflate(R.layout.activity_melrolin, parent, false);
    if (attachToParent) {
      // Adding the root here, not inside the inflater, keeps root pointing at the layout's root.
      // With attachToRoot true, inflate would return the parent instead. parent must be non-null
      // on this path.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMelrolinBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the id of the first view not found.
    int id;
    // Each step assigns id first and then searches, so on a break id names the view that failed.
    // For example, if the layout lacks notificationmsg, the five views before it are found, id is
    // R.id.notificationmsg, and the later lookups never run.
    missingId: {
      id = R.id.banner_container;
      BannerAdContainer bannerContainer = ViewBindings.findChildViewById(rootView, id);
      if (bannerContainer == null) {
        break missingId;
      }

      // This step sets no id and has no null check, so it cannot trigger the missing-view
      // exception. A root of another type throws ClassCastException instead.
      RelativeLayout contentFrame = (RelativeLayout) rootView;

      id = R.id.divider;
      // The divider is bound as a plain View, so any view type with this id satisfies the lookup.
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.fragment1;
      LinearLayout fragment1 = ViewBindings.findChildViewById(rootView, id);
      if (fragment1 == null) {
        break missingId;
      }

      id = R.id.media_route_button;
      MediaRouteButton mediaRouteButton = ViewBindings.findChildViewById(rootView, id);
      if (mediaRouteButton == null) {
        break missingId;
      }

      id = R.id.minicontainer;
      LinearLayout minicontainer = ViewBindings.findChildViewById(rootView, id);
      if (minicontainer == null) {
        break missingId;
      }

      id = R.id.notificationmsg;
      TextView notificationmsg = ViewBindings.findChildViewById(rootView, id);
      if (notificationmsg == null) {
        break missingId;
      }

      id = R.id.pager;
      ViewPager pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      id = R.id.pagertitlestrip;
      CustomFontPagerTitleStrip pagertitlestrip = ViewBindings.findChildViewById(rootView, id);
      if (pagertitlestrip == null) {
        break missingId;
      }

      id = R.id.slidingtablayout;
      SlidingTabLayout slidingtablayout = ViewBindings.findChildViewById(rootView, id);
      if (slidingtablayout == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.trumpet_carousel;
      TrumpetCarouselView trumpetCarousel = ViewBindings.findChildViewById(rootView, id);
      if (trumpetCarousel == null) {
        break missingId;
      }

      id = R.id.trumpet_carousel_container;
      FrameLayout trumpetCarouselContainer = ViewBindings.findChildViewById(rootView, id);
      if (trumpetCarouselContainer == null) {
        break missingId;
      }

      // The arguments follow the constructor's parameter order, and the root is passed twice: as
      // rootView and again as contentFrame.
      return new ActivityMelrolinBinding((RelativeLayout) rootView, bannerContainer, contentFrame,
          divider, fragment1, mediaRouteButton, minicontainer, notificationmsg, pager,
          pagertitlestrip, slidingtablayout, toolbar, trumpetCarousel, trumpetCarouselContainer);
    }
    // getResourceName gives a package:type/entry name for the id recorded before the failed
    // lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
