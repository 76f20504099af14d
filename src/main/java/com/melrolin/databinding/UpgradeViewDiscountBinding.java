/*
 * Binds the thirteen views of a discount upgrade layout: a close button, price and billing-cycle
 * texts with their containers, a save badge, privacy and terms texts, and an upgrade button.
 * inflate places the layout directly into a caller's parent and passes that parent to bind, so the
 * parent is the root the binding reports. bind looks up each id in a fixed order and constructs
 * the binding only once all thirteen are found; the first absent id stops the search and is named
 * in a NullPointerException. Callers then read each view from a final public field without further
 * lookups.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrolin.R;

public final class UpgradeViewDiscountBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageView buttonClose;

  @NonNull
  public final TextView discountOfferBillingCycleText;

  @NonNull
  public final LinearLayout footerContainer;

  @NonNull
  public final TextView premiumFullPrice;

  @NonNull
  public final RelativeLayout premiumFullPriceContainer;

  @NonNull
  public final TextView premiumPrice;

  @NonNull
  public final LinearLayout premiumPriceContainer;

  @NonNull
  public final TextView premiumPriceFirstBillingCycle;

  @NonNull
  public final TextView privacyPolicy;

  @NonNull
  public final TextView saveBadgeText;

  @NonNull
  public final TextView termsOfService;

  @NonNull
  public final FrameLayout upgradeButton;

  @NonNull
  public final TextView upgradeUnlockFullExperienceText;

  private UpgradeViewDiscountBinding(@NonNull View rootView, @NonNull ImageView buttonClose,
      @NonNull TextView discountOfferBillingCycleText, @NonNull LinearLayout footerContainer,
      @NonNull TextView premiumFullPrice, @NonNull RelativeLayout premiumFullPriceContainer,
      @NonNull TextView premiumPrice, @NonNull LinearLayout premiumPriceContainer,
      @NonNull TextView premiumPriceFirstBillingCycle, @NonNull TextView privacyPolicy,
      @NonNull TextView saveBadgeText, @NonNull TextView termsOfService,
      @NonNull FrameLayout upgradeButton, @NonNull TextView upgradeUnlockFullExperienceText) {
    this.rootView = rootView;
    this.buttonClose = buttonClose;
    this.discountOfferBillingCycleText = discountOfferBillingCycleText;
    this.footerContainer = footerContainer;
    this.premiumFullPrice = premiumFullPrice;
    this.premiumFullPriceContainer = premiumFullPriceContainer;
    this.premiumPrice = premiumPrice;
    this.premiumPriceContainer = premiumPriceContainer;
    this.premiumPriceFirstBillingCycle = premiumPriceFirstBillingCycle;
    this.privacyPolicy = privacyPolicy;
    this.saveBadgeText = saveBadgeText;
    this.termsOfService = termsOfService;
    this.upgradeButton = upgradeButton;
    this.upgradeUnlockFullExperienceText = upgradeUnlockFullExperienceText;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static UpgradeViewDiscountBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The layout can be neither attached nor searched without a parent, so a null parent fails
    // here with the argument's name.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    inflater.inflate(R.layout.upgrade_view_discount, parent);
    return bind(parent);
  }

  @NonNull
  public static UpgradeViewDiscountBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the error.
    int id;
    // findChildViewById searches the root's children and their descendants, never the root itself,
    // and returns null when the root is not a ViewGroup; in that case the first lookup,
    // button_close, already fails and is the id reported. If two descendants share an id, the one
    // under the earliest child that contains it is returned.
    missingId: {
      id = R.id.button_close;
      ImageView buttonClose = ViewBindings.findChildViewById(rootView, id);
      if (buttonClose == null) {
        break missingId;
      }

      id = R.id.discount_offer_billing_cycle_text;
      TextView discountOfferBillingCycleText = ViewBindings.findChildViewById(rootView, id);
      if (discountOfferBillingCycleText == null) {
        break missingId;
      }

      id = R.id.footer_container;
      LinearLayout footerContainer = ViewBindings.findChildViewById(rootView, id);
      if (footerContainer == null) {
        break missingId;
      }

      id = R.id.premium_full_price;
      TextView premiumFullPrice = ViewBindings.findChildViewById(rootView, id);
      if (premiumFullPrice == null) {
        break missingId;
      }

      id = R.id.premium_full_price_container;
      // Each lookup casts to the declared local type without a check, so a view with the right id
      // but another class, such as a TextView under premium_full_price_container, throws
      // ClassCastException here instead of being treated as missing.
      RelativeLayout premiumFullPriceContainer = ViewBindings.findChildViewById(rootView, id);
      if (premiumFullPriceContainer == null) {
        break missingId;
      }

      id = R.id.premium_price;
      TextView premiumPrice = ViewBindings.findChildViewById(rootView, id);
      if (premiumPrice == null) {
        break missingId;
      }

      id = R.id.premium_price_container;
      LinearLayout premiumPriceContainer = ViewBindings.findChildViewById(rootView, id);
      if (premiumPriceContainer == null) {
        break missingId;
      }

      id = R.id.premium_price_first_billing_cycle;
      TextView premiumPriceFirstBillingCycle = ViewBindings.findChildViewById(rootView, id);
      if (premiumPriceFirstBillingCycle == null) {
        break missingId;
      }

      id = R.id.privacy_policy;
      TextView privacyPolicy = ViewBindings.findChildViewById(rootView, id);
      if (privacyPolicy == null) {
        break missingId;
      }

      id = R.id.save_badge_text;
      TextView saveBadgeText = ViewBindings.findChildViewById(rootView, id);
      if (saveBadgeText == null) {
        break missingId;
      }

      id = R.id.terms_of_service;
      TextView termsOfService = ViewBindings.findChildViewById(rootView, id);
      if (termsOfService == null) {
        break missingId;
      }

      id = R.id.upgrade_button;
      // upgrade_button in the layout must be a FrameLayout or a subclass of it for this assignment
      // to succeed.
      FrameLayout upgradeButton = ViewBindings.findChildViewById(rootView, id);
      if (upgradeButton == null) {
        break missingId;
      }

      id = R.id.upgrade_unlock_full_experience_text;
      TextView upgradeUnlockFullExperienceText = ViewBindings.findChildViewById(rootView, id);
      if (upgradeUnlockFullExperienceText == null) {
        break missingId;
      }

      // All thirteen lookups have succeeded by this point, so the constructor receives only
      // non-null views, matching the @NonNull fields.
      return new UpgradeViewDiscountBinding(rootView, buttonClose, discountOfferBillingCycleText,
          footerContainer, premiumFullPrice, premiumFullPriceContainer, premiumPrice,
          premiumPriceContainer, premiumPriceFirstBillingCycle, privacyPolicy, saveBadgeText,
          termsOfService, upgradeButton, upgradeUnlockFullExperienceText);
    }
    // id still holds the lookup that broke out; for example, if only save_badge_text is absent,
    // the nine lookups before it succeed and the message names save_badge_text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
