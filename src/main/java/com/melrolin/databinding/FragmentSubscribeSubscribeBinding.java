/*
 * Holds the views of one inflated fragment_subscribe_subscribe layout: a RelativeLayout root and
 * nine required children, including three text fields, a check box and the container around the
 * username and password fields. inflate builds the view tree and passes its root to bind. bind
 * looks up each child by id in a fixed order and runs the constructor only after every lookup has
 * returned a view. A missing child ends bind with a NullPointerException naming that child, so a
 * binding that exists has all of its fields set.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrolin.R;
import com.melrolin.customviews.ButtonFlatTintAccentColor;
import com.melrolin.customviews.CheckBoxTintAccentColor;

public final class FragmentSubscribeSubscribeBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout bannerContainer;

  @NonNull
  public final ButtonFlatTintAccentColor button1;

  @NonNull
  public final LinearLayout empty;

  @NonNull
  public final AppCompatEditText feedUrlEditText;

  @NonNull
  public final ListView list;

  @NonNull
  public final AppCompatEditText passwordEditText;

  @NonNull
  public final CheckBoxTintAccentColor passwordProtectedFeedCheckBox;

  @NonNull
  public final AppCompatEditText usernameEditText;

  @NonNull
  public final LinearLayout usernamePasswordContainer;

  private FragmentSubscribeSubscribeBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout bannerContainer, @NonNull ButtonFlatTintAccentColor button1,
      @NonNull LinearLayout empty, @NonNull AppCompatEditText feedUrlEditText,
      @NonNull ListView list, @NonNull AppCompatEditText passwordEditText,
      @NonNull CheckBoxTintAccentColor passwordProtectedFeedCheckBox,
      @NonNull AppCompatEditText usernameEditText,
      @NonNull LinearLayout usernamePasswordContainer) {
    this.rootView = rootView;
    this.bannerContainer = bannerContainer;
    this.button1 = button1;
    this.empty = empty;
    this.feedUrlEditText = feedUrlEditText;
    this.list = list;
    this.passwordEditText = passwordEditText;
    this.passwordProtectedFeedCheckBox = passwordProtectedFeedCheckBox;
    this.usernameEditText = usernameEditText;
    this.usernamePasswordContainer = usernamePasswordContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSubscribeSubscribeBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root's XML layout parameters cannot be resolved against a container;
    // prefer the three-argument overload when one is known.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSubscribeSubscribeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching the root, so the return value is the layout
    // root itself and not the parent. The parent still lends its layout parameters.
    View root = inflater.inflate(R.layout.fragment_subscribe_subscribe, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true; otherwise this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSubscribeSubscribeBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Every failed lookup breaks out of this block with id left at the view that was absent. The
    // first absent view in the order below is the one named: if both edit texts for the username
    // and password are gone, password_edit_text is reported.
    missingId: {
      id = R.id.banner_container;
      FrameLayout bannerContainer = ViewBindings.findChildViewById(rootView, id);
      if (bannerContainer == null) {
        break missingId;
      }

      id = R.id.button1;
      ButtonFlatTintAccentColor button1 = ViewBindings.findChildViewById(rootView, id);
      if (button1 == null) {
        break missingId;
      }

      // This id and the list id below come from android.R, the framework's resources, not from the
      // app's R class.
      id = android.R.id.empty;
      LinearLayout empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.feed_url_edit_text;
      AppCompatEditText feedUrlEditText = ViewBindings.findChildViewById(rootView, id);
      if (feedUrlEditText == null) {
        break missingId;
      }

      id = android.R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.password_edit_text;
      AppCompatEditText passwordEditText = ViewBindings.findChildViewById(rootView, id);
      if (passwordEditText == null) {
        break missingId;
      }

      id = R.id.password_protected_feed_check_box;
      // Because the lookup is generic, a view with this id of another class throws
      // ClassCastException here instead of being treated as missing.
      CheckBoxTintAccentColor passwordProtectedFeedCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (passwordProtectedFeedCheckBox == null) {
        break missingId;
      }

      id = R.id.username_edit_text;
      AppCompatEditText usernameEditText = ViewBindings.findChildViewById(rootView, id);
      if (usernameEditText == null) {
        break missingId;
      }

      id = R.id.username_password_container;
      LinearLayout usernamePasswordContainer = ViewBindings.findChildViewById(rootView, id);
      if (usernamePasswordContainer == null) {
        break missingId;
      }

      // The cast requires the root passed to bind to be a RelativeLayout and throws
      // ClassCastException otherwise.
      return new FragmentSubscribeSubscribeBinding((RelativeLayout) rootView, bannerContainer,
          button1, empty, feedUrlEditText, list, passwordEditText, passwordProtectedFeedCheckBox,
          usernameEditText, usernamePasswordContainer);
    }
    // getResourceName gives the package:type/entry name of the id recorded before the break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
