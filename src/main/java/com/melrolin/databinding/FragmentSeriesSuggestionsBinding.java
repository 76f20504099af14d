/*
 * Holds the views of one inflated fragment_series_suggestions layout: a RelativeLayout root and
 * seven required children in final fields. Callers either call inflate, which inflates the layout
 * and hands the root to bind, or call bind on a root they already have. bind finds each child by
 * id in a fixed order and calls the private constructor only once all seven are found. Otherwise
 * it throws before any instance exists, so a binding that was built never holds a null view.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrolin.R;

public final class FragmentSeriesSuggestionsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout actionButtonsContainer;

  @NonNull
  public final AppCompatTextView addAllButton;

  @NonNull
  public final AppCompatImageView headerLogo;

  @NonNull
  public final AppCompatTextView headerTitle;

  @NonNull
  public final ListView listView;

  @NonNull
  public final ProgressBar loadingProgress;

  @NonNull
  public final AppCompatTextView removeAllButton;

  private FragmentSeriesSuggestionsBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout actionButtonsContainer, @NonNull AppCompatTextView addAllButton,
      @NonNull AppCompatImageView headerLogo, @NonNull AppCompatTextView headerTitle,
      @NonNull ListView listView, @NonNull ProgressBar loadingProgress,
      @NonNull AppCompatTextView removeAllButton) {
    this.rootView = rootView;
    this.actionButtonsContainer = actionButtonsContainer;
    this.addAllButton = addAllButton;
    this.headerLogo = headerLogo;
    this.headerTitle = headerTitle;
    this.listView = listView;
    this.loadingProgress = loadingProgress;
    this.removeAllButton = removeAllButton;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSeriesSuggestionsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no container to build the root's layout parameters from;
    // use the three-argument form when the destination is known.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSeriesSuggestionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so layout parameters are built for it. Attaching is left false
    // here and done by hand below, so the inflated layout root is returned rather than the parent.
    View root = inflater.inflate(R.layout.fragment_series_suggestions, parent, false);
    if (attachToParent) {
      // Throws NullPointerException if attachToParent is true and parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSeriesSuggestionsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // A failed lookup breaks out of this labeled block to the throw, with id still naming the view
    // that was not found. Only the first missing view in this order is reported: if both header
    // views are absent, only header_logo is named.
    missingId: {
      id = R.id.action_buttons_container;
      // findChildViewById is generic, so a view that has this id but is not a LinearLayout throws
      // ClassCastException at this assignment and never reaches the null check.
      LinearLayout actionButtonsContainer = ViewBindings.findChildViewById(rootView, id);
      if (actionButtonsContainer == null) {
        break missingId;
      }

      id = R.id.add_all_button;
      AppCompatTextView addAllButton = ViewBindings.findChildViewById(rootView, id);
      if (addAllButton == null) {
        break missingId;
      }

      id = R.id.header_logo;
      AppCompatImageView headerLogo = ViewBindings.findChildViewById(rootView, id);
      if (headerLogo == null) {
        break missingId;
      }

      id = R.id.header_title;
      AppCompatTextView headerTitle = ViewBindings.findChildViewById(rootView, id);
      if (headerTitle == null) {
        break missingId;
      }

      id = R.id.list_view;
      ListView listView = ViewBindings.findChildViewById(rootView, id);
      if (listView == null) {
        break missingId;
      }

      id = R.id.loading_progress;
      ProgressBar loadingProgress = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgress == null) {
        break missingId;
      }

      id = R.id.remove_all_button;
      AppCompatTextView removeAllButton = ViewBindings.findChildViewById(rootView, id);
      if (removeAllButton == null) {
        break missingId;
      }

      // The cast throws ClassCastException when the given root is not a RelativeLayout.
      return new FragmentSeriesSuggestionsBinding((RelativeLayout) rootView, actionButtonsContainer,
          addAllButton, headerLogo, headerTitle, listView, loadingProgress, removeAllButton);
    }
    // getResourceName turns the numeric id into its full package:type/entry form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
