/*
 * Binds the banner layout's ad container and remove-ads image to a parent the caller supplies.
 * Unlike a self-rooted binding, inflate adds the layout into that parent and then treats the
 * parent as the root, so getRoot returns the container the caller already owns.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrolin.R;

public final class BannerLayoutBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final FrameLayout adContainer;

  @NonNull
  public final ImageView removeAds;

  private BannerLayoutBinding(@NonNull View rootView, @NonNull FrameLayout adContainer,
      @NonNull ImageView removeAds) {
    this.rootView = rootView;
    this.adContainer = adContainer;
    this.removeAds = removeAds;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static BannerLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // @NonNull is not checked at runtime, so this check makes a null parent fail here with the
    // message "parent" before any inflation happens.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the layout's content to parent, and bind then searches
    // under parent, so both views must end up as descendants of it.
    inflater.inflate(R.layout.banner_layout, parent);
    return bind(parent);
  }

  @NonNull
  public static BannerLayoutBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.ad_container;
      FrameLayout adContainer = ViewBindings.findChildViewById(rootView, id);
      if (adContainer == null) {
        break missingId;
      }

      id = R.id.remove_ads;
      ImageView removeAds = ViewBindings.findChildViewById(rootView, id);
      if (removeAds == null) {
        break missingId;
      }

      return new BannerLayoutBinding(rootView, adContainer, removeAds);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
