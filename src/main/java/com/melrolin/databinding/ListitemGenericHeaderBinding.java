/*
 * Wraps the listitem_generic_header layout with a typed reference to its single text view. The
 * inflate overloads build the layout and pass the root to bind, which requires textView1 and a
 * LinearLayout root.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrolin.R;

public final class ListitemGenericHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView textView1;

  private ListitemGenericHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull TextView textView1) {
    this.rootView = rootView;
    this.textView1 = textView1;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListitemGenericHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListitemGenericHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent contributes layout params only. Passing attachToParent true adds the root
    // afterwards and then needs a non-null parent.
    View root = inflater.inflate(R.layout.listitem_generic_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListitemGenericHeaderBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing and reports its id.
    int id;
    // With a single lookup, a break can only report R.id.textView1.
    missingId: {
      id = R.id.textView1;
      TextView textView1 = ViewBindings.findChildViewById(rootView, id);
      if (textView1 == null) {
        break missingId;
      }

      return new ListitemGenericHeaderBinding((LinearLayout) rootView, textView1);
    }
    // The id is converted to its resource name, so the NullPointerException message shows a name
    // rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
