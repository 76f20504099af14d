/*
 * Binds activity_onboarding to a holder for its continue control, back button and view pager, with
 * a FrameLayout root. inflate builds the tree and hands the root to bind. bind looks up the three
 * children in order and throws a NullPointerException naming the first id it cannot find. The
 * continue control is bound as a LinearLayout rather than a button type, so the view with that id
 * must be a LinearLayout or the typed lookup fails with a cast error.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrolin.R;
import com.melrolin.customviews.CustomViewPager;

public final class ActivityOnboardingBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout continueButton;

  @NonNull
  public final AppCompatImageView navigateBackButton;

  @NonNull
  public final CustomViewPager viewPager;

  private ActivityOnboardingBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout continueButton, @NonNull AppCompatImageView navigateBackButton,
      @NonNull CustomViewPager viewPager) {
    this.rootView = rootView;
    this.continueButton = continueButton;
    this.navigateBackButton = navigateBackButton;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOnboardingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOnboardingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. A true attachToParent is applied below via
    // addView and requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_onboarding, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOnboardingBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the id of the first view not found.
    int id;
    // id is updated before each lookup. If navigate_back_button is absent, continue_button has
    // already been found, view_pager is never searched, and the exception names
    // navigate_back_button.
    missingId: {
      id = R.id.continue_button;
      LinearLayout continueButton = ViewBindings.findChildViewById(rootView, id);
      if (continueButton == null) {
        break missingId;
      }

      id = R.id.navigate_back_button;
      AppCompatImageView navigateBackButton = ViewBindings.findChildViewById(rootView, id);
      if (navigateBackButton == null) {
        break missingId;
      }

      id = R.id.view_pager;
      CustomViewPager viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // A root of any other type than FrameLayout throws ClassCastException here.
      return new ActivityOnboardingBinding((FrameLayout) rootView, continueButton,
          navigateBackButton, viewPager);
    }
    // The resource name is resolved from the id left by the last lookup attempted, which is the
    // one that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
