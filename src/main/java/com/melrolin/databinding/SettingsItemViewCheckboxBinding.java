/*
 * Adds the settings_item_view_checkbox layout's views straight into a caller-supplied parent. It
 * binds four of them: a tinted checkbox, two text views and their LinearLayout container. The
 * parent passed to inflate becomes the binding's root, and bind searches it for those children.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrolin.R;
import com.melrolin.customviews.CheckBoxTintAccentColor;

public final class SettingsItemViewCheckboxBinding implements ViewBinding {
  /**
   * Typed as plain View because the root is whatever container the views were inflated into or
   * bound from.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final CheckBoxTintAccentColor checkbox;

  @NonNull
  public final AppCompatTextView description;

  @NonNull
  public final AppCompatTextView title;

  @NonNull
  public final LinearLayout titleDescriptionContainer;

  private SettingsItemViewCheckboxBinding(@NonNull View rootView,
      @NonNull CheckBoxTintAccentColor checkbox, @NonNull AppCompatTextView description,
      @NonNull AppCompatTextView title, @NonNull LinearLayout titleDescriptionContainer) {
    this.rootView = rootView;
    this.checkbox = checkbox;
    this.description = description;
    this.title = title;
    this.titleDescriptionContainer = titleDescriptionContainer;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsItemViewCheckboxBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // A null parent is rejected before inflating, since the views need a container to join and
    // that container also serves as the root.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches to parent, so the children are then found by searching
    // parent.
    inflater.inflate(R.layout.settings_item_view_checkbox, parent);
    return bind(parent);
  }

  @NonNull
  public static SettingsItemViewCheckboxBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be named in the error.
    int id;
    missingId: {
      // Lookups stop at the first missing id. If checkbox and description exist but title does
      // not, the error names title and title_description_container is never checked.
      id = R.id.checkbox;
      CheckBoxTintAccentColor checkbox = ViewBindings.findChildViewById(rootView, id);
      if (checkbox == null) {
        break missingId;
      }

      id = R.id.description;
      AppCompatTextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.title;
      AppCompatTextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.title_description_container;
      LinearLayout titleDescriptionContainer = ViewBindings.findChildViewById(rootView, id);
      if (titleDescriptionContainer == null) {
        break missingId;
      }

      // rootView is stored uncast, so bind accepts any View that holds these four children.
      return new SettingsItemViewCheckboxBinding(rootView, checkbox, description, title,
          titleDescriptionContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
