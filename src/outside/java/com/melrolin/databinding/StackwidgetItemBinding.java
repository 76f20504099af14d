/*
 * Binds an item layout with a RelativeLayout root, two images and two texts, and the caller
 * chooses whether the inflated view joins a parent. Unlike the bindings that inflate into a
 * parent, here the root is the inflated view itself, and bind requires it to be a RelativeLayout.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrolin.R;

public final class StackwidgetItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView imageView1;

  @NonNull
  public final TextView textView1;

  @NonNull
  public final TextView textView2;

  @NonNull
  public final ImageView widgetItem;

  private StackwidgetItemBinding(@NonNull RelativeLayout rootView, @NonNull ImageView imageView1,
      @NonNull TextView textView1, @NonNull TextView textView2, @NonNull ImageView widgetItem) {
    this.rootView = rootView;
    this.imageView1 = imageView1;
    this.textView1 = textView1;
    this.textView2 = textView2;
    this.widgetItem = widgetItem;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static StackwidgetItemBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root gets no layout parameters from a parent and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StackwidgetItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false lets a non-null parent supply layout parameters while
    // leaving attachment to the explicit addView below. Passing attachToParent true therefore
    // needs a non-null parent, or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.stackwidget_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StackwidgetItemBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the error.
    int id;
    missingId: {
      id = R.id.imageView1;
      ImageView imageView1 = ViewBindings.findChildViewById(rootView, id);
      if (imageView1 == null) {
        break missingId;
      }

      id = R.id.textView1;
      TextView textView1 = ViewBindings.findChildViewById(rootView, id);
      if (textView1 == null) {
        break missingId;
      }

      id = R.id.textView2;
      TextView textView2 = ViewBindings.findChildViewById(rootView, id);
      if (textView2 == null) {
        break missingId;
      }

      id = R.id.widget_item;
      ImageView widgetItem = ViewBindings.findChildViewById(rootView, id);
      if (widgetItem == null) {
        break missingId;
      }

      // The cast runs only after all four children are found, so a root of another type passes
      // every lookup and then throws ClassCastException here.
      return new StackwidgetItemBinding((RelativeLayout) rootView, imageView1, textView1, textView2,
          widgetItem);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
