/*
 * Binds the close button, a plan title and a subscription tray view in an upgrade layout that
 * inflate adds straight into a caller's parent. bind then searches that parent and builds the
 * binding only when all three views are found; otherwise a NullPointerException names the first
 * missing id.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torverel.billing.view.SubscriptionTrayView;
import com.melrolin.R;

public final class UpgradeViewBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageView buttonClose;

  @NonNull
  public final TextView premiumPlanTitle;

  @NonNull
  public final SubscriptionTrayView subscriptionTrayView;

  private UpgradeViewBinding(@NonNull View rootView, @NonNull ImageView buttonClose,
      @NonNull TextView premiumPlanTitle,
      @NonNull SubscriptionTrayView subscriptionTrayView) {
    this.rootView = rootView;
    this.buttonClose = buttonClose;
    this.premiumPlanTitle = premiumPlanTitle;
    this.subscriptionTrayView = subscriptionTrayView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static UpgradeViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // Attaches the inflated views to parent, which then serves as the root that bind searches and
    // getRoot returns.
    inflater.inflate(R.layout.upgrade_view, parent);
    return bind(parent);
  }

  @NonNull
  public static UpgradeViewBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the error.
    int id;
    missingId: {
      id = R.id.button_close;
      ImageView buttonClose = ViewBindings.findChildViewById(rootView, id);
      if (buttonClose == null) {
        break missingId;
      }

      id = R.id.premium_plan_title;
      TextView premiumPlanTitle = ViewBindings.findChildViewById(rootView, id);
      if (premiumPlanTitle == null) {
        break missingId;
      }

      id = R.id.subscription_tray_view;
      // The generic lookup casts without a check, so a view with this id that is not a
      // SubscriptionTrayView fails with a ClassCastException at this assignment instead of
      // reaching the null check.
      SubscriptionTrayView subscriptionTrayView = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionTrayView == null) {
        break missingId;
      }

      return new UpgradeViewBinding(rootView, buttonClose, premiumPlanTitle, subscriptionTrayView);
    }
    // Reached only through a break, with id still naming the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
