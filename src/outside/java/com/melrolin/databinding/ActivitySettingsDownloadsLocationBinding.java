/*
 * Binds the R.layout.activity_settings_downloads_location tree: a RelativeLayout root with an
 * expandable settings item and a LinearLayout container, both exposed as final fields. inflate
 * builds the tree and hands it to bind, which resolves the two ids in order and throws if either
 * is absent. The fields refer to views inside the inflated tree, so changes made through them
 * appear in the hierarchy returned by getRoot.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrolin.R;
import com.melrolin.settings.view.SettingsItemViewExpando;

public final class ActivitySettingsDownloadsLocationBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final SettingsItemViewExpando customLocation;

  /**
   * Non-null once the binding is built, since bind fails if the layout lacks dirs_container.
   */
  @NonNull
  public final LinearLayout dirsContainer;

  private ActivitySettingsDownloadsLocationBinding(@NonNull RelativeLayout rootView,
      @NonNull SettingsItemViewExpando customLocation, @NonNull LinearLayout dirsContainer) {
    this.rootView = rootView;
    this.customLocation = customLocation;
    this.dirsContainer = dirsContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsDownloadsLocationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsDownloadsLocationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The tree is always inflated unattached. When attachToParent is true, the explicit addView
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_settings_downloads_location, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsDownloadsLocationBinding bind(@NonNull View rootView) {
    int id;
    // custom_location is looked up first, so it is the one named when both views are absent.
    missingId: {
      id = R.id.custom_location;
      SettingsItemViewExpando customLocation = ViewBindings.findChildViewById(rootView, R.id.custom_location);
      if (customLocation == null) {
        break missingId;
      }

      id = R.id.dirs_container;
      LinearLayout dirsContainer = ViewBindings.findChildViewById(rootView, R.id.dirs_container);
      if (dirsContainer == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a RelativeLayout.
      return new ActivitySettingsDownloadsLocationBinding((RelativeLayout) rootView, customLocation,
          dirsContainer);
    }
    // For example, a layout without the container leaves id at R.id.dirs_container, and the
    // message ends in "id/dirs_container".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
