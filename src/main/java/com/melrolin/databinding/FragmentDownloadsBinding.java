/*
 * Binds the fragment_downloads layout, a RelativeLayout root holding a plain View, a
 * DragSortListView and a TextView. Both inflate overloads hand the inflated root to bind. bind
 * resolves the three children in order, two by framework ids from android.R and one by an app id.
 * It either returns a binding with every field set or throws for the first missing view.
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

import com.mobeta.android.dslv.DragSortListView;
import com.melrolin.R;

public final class FragmentDownloadsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Typed as plain View, so whatever widget the layout places under android.R.id.empty binds
   * without a cast failure.
   */
  @NonNull
  public final View empty;

  @NonNull
  public final DragSortListView list;

  @NonNull
  public final TextView textView1;

  private FragmentDownloadsBinding(@NonNull RelativeLayout rootView, @NonNull View empty,
      @NonNull DragSortListView list, @NonNull TextView textView1) {
    this.rootView = rootView;
    this.empty = empty;
    this.list = list;
    this.textView1 = textView1;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDownloadsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDownloadsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent with attach false lets the root take the parent's layout params
    // while addView below decides attachment. A null parent with attachToParent true fails at that
    // call.
    View root = inflater.inflate(R.layout.fragment_downloads, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDownloadsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = android.R.id.empty;
      View empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = android.R.id.list;
      // The assignment casts the found view to DragSortListView, so the view with
      // android.R.id.list must be that type or a subclass.
      DragSortListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.textView1;
      TextView textView1 = ViewBindings.findChildViewById(rootView, id);
      if (textView1 == null) {
        break missingId;
      }

      return new FragmentDownloadsBinding((RelativeLayout) rootView, empty, list, textView1);
    }
    // For example, if only the list is missing, id is android.R.id.list and the message ends with
    // the name android:id/list.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
