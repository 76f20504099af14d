/*
 * Binds the R.layout.activity_settings_storage_and_backup tree: a RelativeLayout root with three
 * expandable settings items, each kept in a final field. Both inflate overloads finish in bind,
 * which resolves the three ids in order and throws on the first one not found. No field of a
 * returned binding is null.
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

import com.melrolin.R;
import com.melrolin.settings.view.SettingsItemViewExpando;

public final class ActivitySettingsStorageAndBackupBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final SettingsItemViewExpando backup;

  @NonNull
  public final SettingsItemViewExpando clearImageCache;

  @NonNull
  public final SettingsItemViewExpando downloadLocation;

  private ActivitySettingsStorageAndBackupBinding(@NonNull RelativeLayout rootView,
      @NonNull SettingsItemViewExpando backup,
      @NonNull SettingsItemViewExpando clearImageCache,
      @NonNull SettingsItemViewExpando downloadLocation) {
    this.rootView = rootView;
    this.backup = backup;
    this.clearImageCache = clearImageCache;
    this.downloadLocation = downloadLocation;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsStorageAndBackupBinding inflate(
      @NonNull LayoutInflater inflater) {
    // With no parent and no attach, the root comes back detached and without parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsStorageAndBackupBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to the addView below, so a true attachToParent requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_settings_storage_and_backup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsStorageAndBackupBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block lets any failed lookup skip the constructor while id still holds the id
    // being searched. backup is checked first, so it is the one reported when several are absent.
    missingId: {
      id = R.id.backup;
      SettingsItemViewExpando backup = ViewBindings.findChildViewById(rootView, R.id.backup);
      if (backup == null) {
        break missingId;
      }

      id = R.id.clear_image_cache;
      SettingsItemViewExpando clearImageCache = ViewBindings.findChildViewById(rootView, R.id.clear_image_cache);
      if (clearImageCache == null) {
        break missingId;
      }

      id = R.id.download_location;
      SettingsItemViewExpando downloadLocation = ViewBindings.findChildViewById(rootView, R.id.download_location);
      if (downloadLocation == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a RelativeLayout.
      return new ActivitySettingsStorageAndBackupBinding((RelativeLayout) rootView, backup,
          clearImageCache, downloadLocation);
    }
    // For a layout without clear_image_cache, id was left at R.id.clear_image_cache, so the
    // message ends in "id/clear_image_cache".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
