/*
 * Binds the activity_chanbrowser layout to typed fields. inflate builds the view tree from the
 * layout resource and hands the root to bind. bind finds the pager and tab strip beneath the root
 * and stores them with the root in a holder whose fields are final. Callers can inflate fresh
 * views or pass a root inflated elsewhere straight to bind. Both paths end in bind, so a layout
 * missing either view fails the same way, with a NullPointerException naming the first absent id.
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
import androidx.viewpager.widget.CustomPagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.melrolin.R;

public final class ActivityChanbrowserBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ViewPager pager;

  @NonNull
  public final CustomPagerTabStrip pagertabstrip;

  private ActivityChanbrowserBinding(@NonNull RelativeLayout rootView, @NonNull ViewPager pager,
      @NonNull CustomPagerTabStrip pagertabstrip) {
    this.rootView = rootView;
    this.pager = pager;
    this.pagertabstrip = pagertabstrip;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChanbrowserBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChanbrowserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build matching layout params. Attaching is
    // done by the next step, so when attachToParent is true, parent must be non-null or addView
    // throws.
    View root = inflater.inflate(R.layout.activity_chanbrowser, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChanbrowserBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the id of the first view not found.
    int id;
    // Each lookup stores its id before searching, so breaking out of this labelled block leaves id
    // naming the missing view. The pager is checked before pagertabstrip.
    missingId: {
      id = R.id.pager;
      ViewPager pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      id = R.id.pagertabstrip;
      CustomPagerTabStrip pagertabstrip = ViewBindings.findChildViewById(rootView, id);
      if (pagertabstrip == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a RelativeLayout.
      return new ActivityChanbrowserBinding((RelativeLayout) rootView, pager, pagertabstrip);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
