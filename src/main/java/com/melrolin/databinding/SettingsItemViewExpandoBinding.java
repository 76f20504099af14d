/*
 * Inflates the settings_item_view_expando layout's views directly into a given parent. It binds
 * four of them: two text views, an icon and the LinearLayout around the text. The parent serves as
 * the binding's root, and bind searches it for the children.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrolin.R;

public final class SettingsItemViewExpandoBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final AppCompatTextView description;

  @NonNull
  public final AppCompatImageView expandoIcon;

  @NonNull
  public final AppCompatTextView title;

  @NonNull
  public final LinearLayout titleDescriptionContainer;

  private SettingsItemViewExpandoBinding(@NonNull View rootView,
      @NonNull AppCompatTextView description, @NonNull AppCompatImageView expandoIcon,
      @NonNull AppCompatTextView title, @NonNull LinearLayout titleDescriptionContainer) {
    this.rootView = rootView;
    this.description = description;
    this.expandoIcon = expandoIcon;
    this.title = title;
    this.titleDescriptionContainer = titleDescriptionContainer;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsItemViewExpandoBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Rejects a null parent up front, because the views must be added to it and it becomes the
    // root.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // With a non-null root, this inflate attaches the views, so bind then finds them beneath
    // parent.
    inflater.inflate(R.layout.settings_item_view_expando, parent);
    return bind(parent);
  }

  @NonNull
  public static SettingsItemViewExpandoBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be named in the error.
    int id;
    missingId: {
      id = R.id.description;
      // Order matters only for the error, since the first absent id is the one reported. For
      // example, a missing expando_icon is named while title and title_description_container go
      // unchecked.
      AppCompatTextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.expando_icon;
      AppCompatImageView expandoIcon = ViewBindings.findChildViewById(rootView, id);
      if (expandoIcon == null) {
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

      // Any View containing the four ids can be bound, since no cast is applied.
      return new SettingsItemViewExpandoBinding(rootView, description, expandoIcon, title,
          titleDescriptionContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
