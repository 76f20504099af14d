/*
 * Holds the views of one inflated fragment_topics layout: a RelativeLayout root, a header logo and
 * title, and a FlowLayout for topics. inflate inflates the layout and delegates to bind, which
 * looks up the three children by id. bind throws if any child is missing, so a built binding has
 * all its fields set.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrolin.R;
import com.melrolin.customviews.FlowLayout;

public final class FragmentTopicsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppCompatImageView headerLogo;

  @NonNull
  public final AppCompatTextView headerTitle;

  @NonNull
  public final FlowLayout topicsFlowLayout;

  private FragmentTopicsBinding(@NonNull RelativeLayout rootView,
      @NonNull AppCompatImageView headerLogo, @NonNull AppCompatTextView headerTitle,
      @NonNull FlowLayout topicsFlowLayout) {
    this.rootView = rootView;
    this.headerLogo = headerLogo;
    this.headerTitle = headerTitle;
    this.topicsFlowLayout = topicsFlowLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTopicsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTopicsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the layout root; the parent, when given, only
    // supplies layout parameters before the manual addView below.
    View root = inflater.inflate(R.layout.fragment_topics, parent, false);
    if (attachToParent) {
      // Throws NullPointerException if attaching is requested without a parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTopicsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // A null lookup breaks out of this labeled block, and the throw reports the id that was being
    // checked. Lookups stop at the first view that is absent.
    missingId: {
      id = R.id.header_logo;
      AppCompatImageView headerLogo = ViewBindings.findChildViewById(rootView, id);
      if (headerLogo == null) {
        break missingId;
      }

      id = R.id.header_title;
      AppCompatTextView headerTitle = ViewBindings.findChildViewById(rootView, id);
      if (headerTitle == null) {
        break missingId;
      }

      id = R.id.topics_flow_layout;
      FlowLayout topicsFlowLayout = ViewBindings.findChildViewById(rootView, id);
      if (topicsFlowLayout == null) {
        break missingId;
      }

      // Throws ClassCastException if rootView is not a RelativeLayout.
      return new FragmentTopicsBinding((RelativeLayout) rootView, headerLogo, headerTitle,
          topicsFlowLayout);
    }
    // Builds the readable resource name of the missing id for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
