/*
 * Wraps the R.layout.activity_tageditor tree, whose root is a LinearLayout, with direct fields for
 * its view pager and pager tab strip. Both inflate overloads end in bind, which resolves the two
 * ids and throws if either is absent. A returned binding therefore always holds non-null views.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.melrolin.R;

public final class ActivityTageditorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ViewPager pager;

  @NonNull
  public final PagerTabStrip pagertabstrip;

  private ActivityTageditorBinding(@NonNull LinearLayout rootView, @NonNull ViewPager pager,
      @NonNull PagerTabStrip pagertabstrip) {
    this.rootView = rootView;
    this.pager = pager;
    this.pagertabstrip = pagertabstrip;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTageditorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTageditorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never passed to the inflater. When it is true, parent must be non-null
    // because addView is called on it.
    View root = inflater.inflate(R.layout.activity_tageditor, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTageditorBinding bind(@NonNull View rootView) {
    int id;
    // The pager is checked before the tab strip, so if both are absent the message names only the
    // pager.
    missingId: {
      id = R.id.pager;
      ViewPager pager = ViewBindings.findChildViewById(rootView, R.id.pager);
      if (pager == null) {
        break missingId;
      }

      id = R.id.pagertabstrip;
      PagerTabStrip pagertabstrip = ViewBindings.findChildViewById(rootView, R.id.pagertabstrip);
      if (pagertabstrip == null) {
        break missingId;
      }

      // Casting to LinearLayout throws ClassCastException for a root of any other type.
      return new ActivityTageditorBinding((LinearLayout) rootView, pager, pagertabstrip);
    }
    // Turns the numeric id left by the break into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
