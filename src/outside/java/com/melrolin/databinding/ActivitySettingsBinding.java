/*
 * Builds a typed holder for the main settings screen, inflating activity_settings or binding an
 * existing tree, and exposes fifteen views: thirteen expandable setting rows, a premium text view,
 * the scroll view and a carousel with its container. Both inflate overloads funnel into bind,
 * which resolves each id in turn, breaks out at the first missing view and throws with that view's
 * resource name. Only when all fifteen lookups succeed does bind call the private constructor, so
 * callers can use any field without a null check.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torverel.trumpet.ui.carousel.TrumpetCarouselView;
import com.melrolin.R;
import com.melrolin.settings.view.SettingsItemViewExpando;

public final class ActivitySettingsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final SettingsItemViewExpando about;

  @NonNull
  public final SettingsItemViewExpando appTheme;

  @NonNull
  public final SettingsItemViewExpando automation;

  @NonNull
  public final SettingsItemViewExpando customization;

  @NonNull
  public final TextView getPremium;

  @NonNull
  public final SettingsItemViewExpando importFromFree;

  @NonNull
  public final SettingsItemViewExpando localeLang;

  @NonNull
  public final SettingsItemViewExpando manageSubscription;

  @NonNull
  public final SettingsItemViewExpando playlistsAndTabs;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final SettingsItemViewExpando sleep;

  @NonNull
  public final SettingsItemViewExpando storageAndBackup;

  @NonNull
  public final SettingsItemViewExpando transcripts;

  /**
   * The carousel and its container are each found by their own id under the root; bind does not
   * check that one sits inside the other.
   */
  @NonNull
  public final TrumpetCarouselView trumpetCarousel;

  @NonNull
  public final FrameLayout trumpetCarouselContainer;

  private ActivitySettingsBinding(@NonNull RelativeLayout rootView,
      @NonNull SettingsItemViewExpando about, @NonNull SettingsItemViewExpando appTheme,
      @NonNull SettingsItemViewExpando automation, @NonNull SettingsItemViewExpando customization,
      @NonNull TextView getPremium, @NonNull SettingsItemViewExpando importFromFree,
      @NonNull SettingsItemViewExpando localeLang,
      @NonNull SettingsItemViewExpando manageSubscription,
      @NonNull SettingsItemViewExpando playlistsAndTabs, @NonNull ScrollView scrollView,
      @NonNull SettingsItemViewExpando sleep, @NonNull SettingsItemViewExpando storageAndBackup,
      @NonNull SettingsItemViewExpando transcripts, @NonNull TrumpetCarouselView trumpetCarousel,
      @NonNull FrameLayout trumpetCarouselContainer) {
    this.rootView = rootView;
    this.about = about;
    this.appTheme = appTheme;
    this.automation = automation;
    this.customization = customization;
    this.getPremium = getPremium;
    this.importFromFree = importFromFree;
    this.localeLang = localeLang;
    this.manageSubscription = manageSubscription;
    this.playlistsAndTabs = playlistsAndTabs;
    this.scrollView = scrollView;
    this.sleep = sleep;
    this.storageAndBackup = storageAndBackup;
    this.transcripts = transcripts;
    this.trumpetCarousel = trumpetCarousel;
    this.trumpetCarouselContainer = trumpetCarouselContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent: no layout params are taken from a container and
    // nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, so root is always the layout's own top view; the parent, if
    // given, only provides layout params.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      // Attachment happens only on request and requires a non-null parent; a null parent with
      // attachToParent true throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Breaking out of this block jumps past the return to the error lines below with id set to the
    // view that was not found. Lookups follow alphabetical id order, so if about is missing the
    // method stops at the first lookup and none of the other fourteen run; if only
    // trumpet_carousel_container is missing, all fourteen others are found first and the message
    // names it.
    missingId: {
      id = R.id.about;
      SettingsItemViewExpando about = ViewBindings.findChildViewById(rootView, id);
      if (about == null) {
        break missingId;
      }

      id = R.id.app_theme;
      SettingsItemViewExpando appTheme = ViewBindings.findChildViewById(rootView, id);
      if (appTheme == null) {
        break missingId;
      }

      id = R.id.automation;
      SettingsItemViewExpando automation = ViewBindings.findChildViewById(rootView, id);
      if (automation == null) {
        break missingId;
      }

      id = R.id.customization;
      SettingsItemViewExpando customization = ViewBindings.findChildViewById(rootView, id);
      if (customization == null) {
        break missingId;
      }

      id = R.id.get_premium;
      TextView getPremium = ViewBindings.findChildViewById(rootView, id);
      if (getPremium == null) {
        break missingId;
      }

      id = R.id.import_from_free;
      SettingsItemViewExpando importFromFree = ViewBindings.findChildViewById(rootView, id);
      if (importFromFree == null) {
        break missingId;
      }

      id = R.id.locale_lang;
      SettingsItemViewExpando localeLang = ViewBindings.findChildViewById(rootView, id);
      if (localeLang == null) {
        break missingId;
      }

      id = R.id.manage_subscription;
      SettingsItemViewExpando manageSubscription = ViewBindings.findChildViewById(rootView, id);
      if (manageSubscription == null) {
        break missingId;
      }

      id = R.id.playlists_and_tabs;
      SettingsItemViewExpando playlistsAndTabs = ViewBindings.findChildViewById(rootView, id);
      if (playlistsAndTabs == null) {
        break missingId;
      }

      id = R.id.scroll_view;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.sleep;
      SettingsItemViewExpando sleep = ViewBindings.findChildViewById(rootView, id);
      if (sleep == null) {
        break missingId;
      }

      id = R.id.storage_and_backup;
      SettingsItemViewExpando storageAndBackup = ViewBindings.findChildViewById(rootView, id);
      if (storageAndBackup == null) {
        break missingId;
      }

      id = R.id.transcripts;
      SettingsItemViewExpando transcripts = ViewBindings.findChildViewById(rootView, id);
      if (transcripts == null) {
        break missingId;
      }

      id = R.id.trumpet_carousel;
      // Because findChildViewById is generic, assignment casts the result, so a view with this id
      // that is not a TrumpetCarouselView throws ClassCastException instead of reaching the
      // missing-view message.
      TrumpetCarouselView trumpetCarousel = ViewBindings.findChildViewById(rootView, id);
      if (trumpetCarousel == null) {
        break missingId;
      }

      id = R.id.trumpet_carousel_container;
      FrameLayout trumpetCarouselContainer = ViewBindings.findChildViewById(rootView, id);
      if (trumpetCarouselContainer == null) {
        break missingId;
      }

      // The root cast succeeds only if the layout's top view is a RelativeLayout; otherwise
      // ClassCastException is thrown after all lookups have passed.
      return new ActivitySettingsBinding((RelativeLayout) rootView, about, appTheme, automation,
          customization, getPremium, importFromFree, localeLang, manageSubscription,
          playlistsAndTabs, scrollView, sleep, storageAndBackup, transcripts, trumpetCarousel,
          trumpetCarouselContainer);
    }
    // getResourceName turns the failed id into its full package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
