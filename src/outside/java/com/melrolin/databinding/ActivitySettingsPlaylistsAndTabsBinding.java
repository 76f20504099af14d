/*
 * Binds the R.layout.activity_settings_playlists_and_tabs tree: a RelativeLayout root with seven
 * checkbox settings items, each held in its own final field. inflate creates the tree and
 * delegates to bind. bind resolves the seven ids one after another and throws a
 * NullPointerException naming the first one it cannot find. A returned binding therefore has all
 * seven fields set, and callers reach each item through its field rather than by id.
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
import com.melrolin.settings.view.SettingsItemViewCheckBox;

public final class ActivitySettingsPlaylistsAndTabsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final SettingsItemViewCheckBox classicMode;

  @NonNull
  public final SettingsItemViewCheckBox continuousPlay;

  @NonNull
  public final SettingsItemViewCheckBox deleteWhenListened;

  @NonNull
  public final SettingsItemViewCheckBox playlistStreams;

  @NonNull
  public final SettingsItemViewCheckBox reverseDownloadsSort;

  @NonNull
  public final SettingsItemViewCheckBox showNavigationTabs;

  @NonNull
  public final SettingsItemViewCheckBox showPlayerInPlaylists;

  /**
   * Private, so instances come only from bind after every lookup has succeeded. The arguments
   * follow the field order.
   */
  private ActivitySettingsPlaylistsAndTabsBinding(@NonNull RelativeLayout rootView,
      @NonNull SettingsItemViewCheckBox classicMode,
      @NonNull SettingsItemViewCheckBox continuousPlay,
      @NonNull SettingsItemViewCheckBox deleteWhenListened,
      @NonNull SettingsItemViewCheckBox playlistStreams,
      @NonNull SettingsItemViewCheckBox reverseDownloadsSort,
      @NonNull SettingsItemViewCheckBox showNavigationTabs,
      @NonNull SettingsItemViewCheckBox showPlayerInPlaylists) {
    this.rootView = rootView;
    this.classicMode = classicMode;
    this.continuousPlay = continuousPlay;
    this.deleteWhenListened = deleteWhenListened;
    this.playlistStreams = playlistStreams;
    this.reverseDownloadsSort = reverseDownloadsSort;
    this.showNavigationTabs = showNavigationTabs;
    this.showPlayerInPlaylists = showPlayerInPlaylists;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    // The covariant return type lets callers use the root as a RelativeLayout without casting.
    return rootView;
  }

  @NonNull
  public static ActivitySettingsPlaylistsAndTabsBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and no attach, so the root comes back detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsPlaylistsAndTabsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only for layout params. Attaching happens through addView, which needs a
    // non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_settings_playlists_and_tabs, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsPlaylistsAndTabsBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores the id before its lookup, so a break leaves id naming the view not found.
    // Lookups run in alphabetical order of id, so if classic_mode and show_player_in_playlists are
    // both absent, only classic_mode is reported.
    missingId: {
      id = R.id.classic_mode;
      SettingsItemViewCheckBox classicMode = ViewBindings.findChildViewById(rootView, R.id.classic_mode);
      if (classicMode == null) {
        break missingId;
      }

      id = R.id.continuous_play;
      SettingsItemViewCheckBox continuousPlay = ViewBindings.findChildViewById(rootView, R.id.continuous_play);
      if (continuousPlay == null) {
        break missingId;
      }

      id = R.id.delete_when_listened;
      SettingsItemViewCheckBox deleteWhenListened = ViewBindings.findChildViewById(rootView,
          R.id.delete_when_listened);
      if (deleteWhenListened == null) {
        break missingId;
      }

      id = R.id.playlist_streams;
      SettingsItemViewCheckBox playlistStreams = ViewBindings.findChildViewById(rootView, R.id.playlist_streams);
      if (playlistStreams == null) {
        break missingId;
      }

      id = R.id.reverse_downloads_sort;
      SettingsItemViewCheckBox reverseDownloadsSort = ViewBindings.findChildViewById(rootView,
          R.id.reverse_downloads_sort);
      if (reverseDownloadsSort == null) {
        break missingId;
      }

      id = R.id.show_navigation_tabs;
      SettingsItemViewCheckBox showNavigationTabs = ViewBindings.findChildViewById(rootView,
          R.id.show_navigation_tabs);
      if (showNavigationTabs == null) {
        break missingId;
      }

      id = R.id.show_player_in_playlists;
      SettingsItemViewCheckBox showPlayerInPlaylists = ViewBindings.findChildViewById(rootView,
          R.id.show_player_in_playlists);
      if (showPlayerInPlaylists == null) {
        break missingId;
      }

      // Reached only when all seven lookups returned views. The cast throws ClassCastException for
      // a root that is not a RelativeLayout.
      return new ActivitySettingsPlaylistsAndTabsBinding((RelativeLayout) rootView, classicMode,
          continuousPlay, deleteWhenListened, playlistStreams, reverseDownloadsSort,
          showNavigationTabs, showPlayerInPlaylists);
    }
    // getResourceName turns the stored id into its name. For example, an absent
    // reverse_downloads_sort gives a message ending in "id/reverse_downloads_sort".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
