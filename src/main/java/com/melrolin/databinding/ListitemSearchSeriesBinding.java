/*
 * Gives typed access to the title, description, image, sponsored label and subscribe button that
 * the listitem_search_series layout adds to a parent. Unlike the other list items, this layout is
 * inflated straight into the given parent. That parent is then both the search root for bind and
 * the holder's root, so getRoot returns the caller's own container.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrolin.R;
import com.melrolin.customviews.ButtonFlatTintAccentColor;
import com.melrolin.customviews.ImageViewRoundedCorners;

public final class ListitemSearchSeriesBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final TextView description;

  @NonNull
  public final ImageViewRoundedCorners image;

  @NonNull
  public final TextView sponsoredContentLabel;

  @NonNull
  public final ButtonFlatTintAccentColor subscribeButton;

  @NonNull
  public final TextView title;

  private ListitemSearchSeriesBinding(@NonNull View rootView, @NonNull TextView description,
      @NonNull ImageViewRoundedCorners image, @NonNull TextView sponsoredContentLabel,
      @NonNull ButtonFlatTintAccentColor subscribeButton, @NonNull TextView title) {
    this.rootView = rootView;
    this.description = description;
    this.image = image;
    this.sponsoredContentLabel = sponsoredContentLabel;
    this.subscribeButton = subscribeButton;
    this.title = title;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ListitemSearchSeriesBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The NonNull annotation is not checked at run time, so this explicit test throws before any
    // inflation happens.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate with a non-null parent attaches the inflated views to parent. No
    // addView call follows, and there is no overload without a parent.
    inflater.inflate(R.layout.listitem_search_series, parent);
    return bind(parent);
  }

  @NonNull
  public static ListitemSearchSeriesBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing and reports its id.
    int id;
    missingId: {
      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.image;
      ImageViewRoundedCorners image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.sponsored_content_label;
      TextView sponsoredContentLabel = ViewBindings.findChildViewById(rootView, id);
      if (sponsoredContentLabel == null) {
        break missingId;
      }

      id = R.id.subscribe_button;
      ButtonFlatTintAccentColor subscribeButton = ViewBindings.findChildViewById(rootView, id);
      if (subscribeButton == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // rootView is stored as a plain View without a cast, which fits a parent of any container
      // type.
      return new ListitemSearchSeriesBinding(rootView, description, image, sponsoredContentLabel,
          subscribeButton, title);
    }
    // id names the first lookup that came back null. The lookup order is description, image,
    // sponsored label, subscribe button, title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
