/*
 * Gives typed access to the close button and the nine theme rows of a theme picker layout. inflate
 * inflates the layout straight into a caller's parent and hands that parent to bind, so the
 * binding's root is the parent group itself rather than a view created by the inflation. bind
 * collects all ten views and builds the binding only when every one is present; otherwise it
 * throws a NullPointerException naming the first id it could not find.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrolin.R;

/**
 * Every field is final and set only by the private constructor, which bind calls only after all
 * lookups succeed, so no field of a returned binding is null.
 */
public final class ThemePickerViewBinding implements ViewBinding {
  /**
   * The view that bind searched; after inflate this is the caller's parent, which may also hold
   * children other than this layout.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageView buttonClose;

  @NonNull
  public final LinearLayout themeBeach;

  @NonNull
  public final LinearLayout themeClassic;

  @NonNull
  public final LinearLayout themeClassicLight;

  @NonNull
  public final LinearLayout themeEmpire;

  @NonNull
  public final LinearLayout themeFormal;

  @NonNull
  public final LinearLayout themeGraphite;

  @NonNull
  public final LinearLayout themeLunar;

  @NonNull
  public final LinearLayout themeMint;

  @NonNull
  public final LinearLayout themePodcastAndWine;

  private ThemePickerViewBinding(@NonNull View rootView, @NonNull ImageView buttonClose,
      @NonNull LinearLayout themeBeach, @NonNull LinearLayout themeClassic,
      @NonNull LinearLayout themeClassicLight, @NonNull LinearLayout themeEmpire,
      @NonNull LinearLayout themeFormal, @NonNull LinearLayout themeGraphite,
      @NonNull LinearLayout themeLunar, @NonNull LinearLayout themeMint,
      @NonNull LinearLayout themePodcastAndWine) {
    this.rootView = rootView;
    this.buttonClose = buttonClose;
    this.themeBeach = themeBeach;
    this.themeClassic = themeClassic;
    this.themeClassicLight = themeClassicLight;
    this.themeEmpire = themeEmpire;
    this.themeFormal = themeFormal;
    this.themeGraphite = themeGraphite;
    this.themeLunar = themeLunar;
    this.themeMint = themeMint;
    this.themePodcastAndWine = themePodcastAndWine;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ThemePickerViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The layout is inflated into parent and parent is then searched, so a null parent fails here
    // with the argument's name instead of later inside inflation or lookup.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // With a non-null root and no attach flag, LayoutInflater adds the inflated views to parent;
    // the returned view is not kept because bind searches parent.
    inflater.inflate(R.layout.theme_picker_view, parent);
    return bind(parent);
  }

  @NonNull
  public static ThemePickerViewBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the error.
    int id;
    // Each null lookup breaks out of this block to the throw below, leaving id set to the view
    // that failed, and the return inside runs only when all ten are found. Lookups run in a fixed
    // order, so if theme_beach and theme_mint are both missing, id is still theme_beach at the
    // break and that is the one reported.
    missingId: {
      id = R.id.button_close;
      ImageView buttonClose = ViewBindings.findChildViewById(rootView, id);
      if (buttonClose == null) {
        break missingId;
      }

      id = R.id.theme_beach;
      LinearLayout themeBeach = ViewBindings.findChildViewById(rootView, id);
      if (themeBeach == null) {
        break missingId;
      }

      id = R.id.theme_classic;
      LinearLayout themeClassic = ViewBindings.findChildViewById(rootView, id);
      if (themeClassic == null) {
        break missingId;
      }

      id = R.id.theme_classic_light;
      LinearLayout themeClassicLight = ViewBindings.findChildViewById(rootView, id);
      if (themeClassicLight == null) {
        break missingId;
      }

      id = R.id.theme_empire;
      LinearLayout themeEmpire = ViewBindings.findChildViewById(rootView, id);
      if (themeEmpire == null) {
        break missingId;
      }

      id = R.id.theme_formal;
      LinearLayout themeFormal = ViewBindings.findChildViewById(rootView, id);
      if (themeFormal == null) {
        break missingId;
      }

      id = R.id.theme_graphite;
      LinearLayout themeGraphite = ViewBindings.findChildViewById(rootView, id);
      if (themeGraphite == null) {
        break missingId;
      }

      id = R.id.theme_lunar;
      LinearLayout themeLunar = ViewBindings.findChildViewById(rootView, id);
      if (themeLunar == null) {
        break missingId;
      }

      id = R.id.theme_mint;
      LinearLayout themeMint = ViewBindings.findChildViewById(rootView, id);
      if (themeMint == null) {
        break missingId;
      }

      id = R.id.theme_podcast_and_wine;
      LinearLayout themePodcastAndWine = ViewBindings.findChildViewById(rootView, id);
      if (themePodcastAndWine == null) {
        break missingId;
      }

      return new ThemePickerViewBinding(rootView, buttonClose, themeBeach, themeClassic, themeClassicLight, themeEmpire, themeFormal, themeGraphite, themeLunar, themeMint, themePodcastAndWine);
    }
    // getResourceName turns the numeric id into its readable resource name, so the message says
    // which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
