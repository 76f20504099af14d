/*
 * Binds the stackwidget layout, whose FrameLayout root holds a StackView and a TextView, and
 * returns typed references to both. inflate builds the tree, and bind looks each child up by id,
 * throwing if one is absent.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.StackView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrolin.R;

public final class StackwidgetBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView emptyView;

  @NonNull
  public final StackView stackView;

  private StackwidgetBinding(@NonNull FrameLayout rootView, @NonNull TextView emptyView,
      @NonNull StackView stackView) {
    this.rootView = rootView;
    this.emptyView = emptyView;
    this.stackView = stackView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static StackwidgetBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means no container layout parameters; the root is returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StackwidgetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent informs layout parameters only, so the returned binding wraps the layout's own root.
    View root = inflater.inflate(R.layout.stackwidget, parent, false);
    // A true flag requires a non-null parent for addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StackwidgetBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be named in the error.
    int id;
    missingId: {
      id = R.id.empty_view;
      // empty_view is checked first, so if both views are absent the error names empty_view.
      TextView emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.stack_view;
      StackView stackView = ViewBindings.findChildViewById(rootView, id);
      if (stackView == null) {
        break missingId;
      }

      // Fails with ClassCastException if bind is given a root that is not a FrameLayout.
      return new StackwidgetBinding((FrameLayout) rootView, emptyView, stackView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
