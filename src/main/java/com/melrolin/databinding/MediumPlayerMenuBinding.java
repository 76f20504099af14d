/*
 * Gives typed, non-null access to seven child views of the medium_player_menu layout, whose root
 * is a LinearLayout. inflate builds the view tree and passes the root to bind. bind resolves each
 * child by id in a fixed order and throws a NullPointerException naming the first id it cannot
 * find. An instance only stores these references and keeps no other state.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrolin.R;

public final class MediumPlayerMenuBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView episodeInfo;

  @NonNull
  public final TextView fullscreenCarmode;

  /**
   * Declared as AppCompatImageView, unlike the two plain ImageView speed controls. The view behind
   * this id must be of that class or a subclass, or the typed assignment in bind fails.
   */
  @NonNull
  public final AppCompatImageView menuButton;

  @NonNull
  public final TextView playbackSpeed;

  @NonNull
  public final ImageView playbackSpeedDecrease;

  @NonNull
  public final ImageView playbackSpeedIncrease;

  @NonNull
  public final TextView removeCurrent;

  private MediumPlayerMenuBinding(@NonNull LinearLayout rootView, @NonNull TextView episodeInfo,
      @NonNull TextView fullscreenCarmode, @NonNull AppCompatImageView menuButton,
      @NonNull TextView playbackSpeed, @NonNull ImageView playbackSpeedDecrease,
      @NonNull ImageView playbackSpeedIncrease, @NonNull TextView removeCurrent) {
    this.rootView = rootView;
    this.episodeInfo = episodeInfo;
    this.fullscreenCarmode = fullscreenCarmode;
    this.menuButton = menuButton;
    this.playbackSpeed = playbackSpeed;
    this.playbackSpeedDecrease = playbackSpeedDecrease;
    this.playbackSpeedIncrease = playbackSpeedIncrease;
    this.removeCurrent = removeCurrent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MediumPlayerMenuBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root receives no container layout parameters and is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MediumPlayerMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Here parent only informs the layout parameters. Adding the root to it afterwards means bind
    // always gets the layout's own root, not the parent.
    View root = inflater.inflate(R.layout.medium_player_menu, parent, false);
    // When true, this requires a non-null parent, because addView is then called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MediumPlayerMenuBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be named in the error.
    int id;
    missingId: {
      id = R.id.episode_info;
      // Each result is assigned to its declared type. A view with a matching id but an
      // incompatible class fails with ClassCastException rather than the missing-view error.
      TextView episodeInfo = ViewBindings.findChildViewById(rootView, id);
      if (episodeInfo == null) {
        break missingId;
      }

      id = R.id.fullscreen_carmode;
      TextView fullscreenCarmode = ViewBindings.findChildViewById(rootView, id);
      if (fullscreenCarmode == null) {
        break missingId;
      }

      id = R.id.menu_button;
      AppCompatImageView menuButton = ViewBindings.findChildViewById(rootView, id);
      if (menuButton == null) {
        break missingId;
      }

      id = R.id.playback_speed;
      TextView playbackSpeed = ViewBindings.findChildViewById(rootView, id);
      if (playbackSpeed == null) {
        break missingId;
      }

      id = R.id.playback_speed_decrease;
      ImageView playbackSpeedDecrease = ViewBindings.findChildViewById(rootView, id);
      if (playbackSpeedDecrease == null) {
        break missingId;
      }

      id = R.id.playback_speed_increase;
      ImageView playbackSpeedIncrease = ViewBindings.findChildViewById(rootView, id);
      if (playbackSpeedIncrease == null) {
        break missingId;
      }

      id = R.id.remove_current;
      TextView removeCurrent = ViewBindings.findChildViewById(rootView, id);
      if (removeCurrent == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeed; a root that is not a LinearLayout fails the
      // cast here.
      return new MediumPlayerMenuBinding((LinearLayout) rootView, episodeInfo, fullscreenCarmode,
          menuButton, playbackSpeed, playbackSpeedDecrease, playbackSpeedIncrease, removeCurrent);
    }
    // id still holds the failed lookup. For example, a missing playback_speed_decrease view is
    // reported by that name, since episode_info through playback_speed were already found and the
    // last two were never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
