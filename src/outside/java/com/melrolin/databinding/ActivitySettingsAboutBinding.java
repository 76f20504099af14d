/*
 * Builds a typed holder for the views of the about-settings screen, either by inflating the
 * activity_settings_about layout or by wrapping a view tree that already exists. Both inflate
 * overloads end in bind, which looks up each required child by id and stops at the first one it
 * cannot find. The private constructor runs only after all seven lookups succeed, so a returned
 * instance never holds a null view.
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
import com.melrolin.settings.view.SettingsItemViewExpando;

public final class ActivitySettingsAboutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final SettingsItemViewExpando contactUs;

  @NonNull
  public final TextView copyright;

  @NonNull
  public final SettingsItemViewExpando credits;

  @NonNull
  public final SettingsItemViewExpando privacyCenter;

  @NonNull
  public final SettingsItemViewExpando privacyPolicy;

  @NonNull
  public final SettingsItemViewExpando termsOfService;

  @NonNull
  public final TextView versionName;

  private ActivitySettingsAboutBinding(@NonNull RelativeLayout rootView,
      @NonNull SettingsItemViewExpando contactUs, @NonNull TextView copyright,
      @NonNull SettingsItemViewExpando credits, @NonNull SettingsItemViewExpando privacyCenter,
      @NonNull SettingsItemViewExpando privacyPolicy,
      @NonNull SettingsItemViewExpando termsOfService, @NonNull TextView versionName) {
    this.rootView = rootView;
    this.contactUs = contactUs;
    this.copyright = copyright;
    this.credits = credits;
    this.privacyCenter = privacyCenter;
    this.privacyPolicy = privacyPolicy;
    this.termsOfService = termsOfService;
    this.versionName = versionName;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsAboutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsAboutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the returned view the layout's own root rather than
    // the parent; a non-null parent still supplies layout params for that root.
    View root = inflater.inflate(R.layout.activity_settings_about, parent, false);
    if (attachToParent) {
      // Attaching here needs a non-null parent: with attachToParent true and a null parent this
      // call throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsAboutBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // A break out of this labeled block skips the return and falls through to the error lines
    // below, with id still holding the lookup that failed. Lookups run in alphabetical order of id
    // name, so if both credits and version_name are missing, the message names credits.
    missingId: {
      id = R.id.contact_us;
      // findChildViewById searches rootView's children and their subtrees and returns null when no
      // view has the id; the check below turns that null into a break.
      SettingsItemViewExpando contactUs = ViewBindings.findChildViewById(rootView, id);
      if (contactUs == null) {
        break missingId;
      }

      id = R.id.copyright;
      TextView copyright = ViewBindings.findChildViewById(rootView, id);
      if (copyright == null) {
        break missingId;
      }

      id = R.id.credits;
      SettingsItemViewExpando credits = ViewBindings.findChildViewById(rootView, id);
      if (credits == null) {
        break missingId;
      }

      id = R.id.privacy_center;
      SettingsItemViewExpando privacyCenter = ViewBindings.findChildViewById(rootView, id);
      if (privacyCenter == null) {
        break missingId;
      }

      id = R.id.privacy_policy;
      SettingsItemViewExpando privacyPolicy = ViewBindings.findChildViewById(rootView, id);
      if (privacyPolicy == null) {
        break missingId;
      }

      id = R.id.terms_of_service;
      SettingsItemViewExpando termsOfService = ViewBindings.findChildViewById(rootView, id);
      if (termsOfService == null) {
        break missingId;
      }

      id = R.id.version_name;
      TextView versionName = ViewBindings.findChildViewById(rootView, id);
      if (versionName == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the bound root is not a RelativeLayout, even when
      // every child was found.
      return new ActivitySettingsAboutBinding((RelativeLayout) rootView, contactUs, copyright,
          credits, privacyCenter, privacyPolicy, termsOfService, versionName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
