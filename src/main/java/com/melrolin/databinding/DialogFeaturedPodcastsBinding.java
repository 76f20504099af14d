/*
 * Binds the featured-podcasts dialog: two text buttons, a loading progress bar, a card wrapping a
 * ListView of series, and a title, all under a RelativeLayout root. Inflation produces the root
 * and passes it to bind, which resolves each child in turn and gives up with a named exception at
 * the first one that is absent. The root is held twice, privately as rootView_ for getRoot and
 * publicly as rootView, so callers can reach the same RelativeLayout either way.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrolin.R;

public final class DialogFeaturedPodcastsBinding implements ViewBinding {
  /**
   * The trailing underscore keeps this private root apart from the public rootView field below;
   * bind sets both from the same view.
   */
  @NonNull
  private final RelativeLayout rootView_;

  @NonNull
  public final AppCompatTextView buttonContinue;

  @NonNull
  public final AppCompatTextView buttonSkip;

  @NonNull
  public final ProgressBar loadingProgress;

  /**
   * The same object that getRoot returns, exposed as a named field so callers can reach the root
   * like any other bound view.
   */
  @NonNull
  public final RelativeLayout rootView;

  @NonNull
  public final CardView suggestionsListCard;

  @NonNull
  public final ListView suggestionsListSeries;

  @NonNull
  public final AppCompatTextView title;

  private DialogFeaturedPodcastsBinding(@NonNull RelativeLayout rootView_,
      @NonNull AppCompatTextView buttonContinue, @NonNull AppCompatTextView buttonSkip,
      @NonNull ProgressBar loadingProgress, @NonNull RelativeLayout rootView,
      @NonNull CardView suggestionsListCard, @NonNull ListView suggestionsListSeries,
      @NonNull AppCompatTextView title) {
    this.rootView_ = rootView_;
    this.buttonContinue = buttonContinue;
    this.buttonSkip = buttonSkip;
    this.loadingProgress = loadingProgress;
    this.rootView = rootView;
    this.suggestionsListCard = suggestionsListCard;
    this.suggestionsListSeries = suggestionsListSeries;
    this.title = title;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView_;
  }

  @NonNull
  public static DialogFeaturedPodcastsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFeaturedPodcastsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_featured_podcasts, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFeaturedPodcastsBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.button_continue;
      AppCompatTextView buttonContinue = ViewBindings.findChildViewById(rootView, id);
      if (buttonContinue == null) {
        break missingId;
      }

      id = R.id.button_skip;
      AppCompatTextView buttonSkip = ViewBindings.findChildViewById(rootView, id);
      if (buttonSkip == null) {
        break missingId;
      }

      id = R.id.loading_progress;
      ProgressBar loadingProgress = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgress == null) {
        break missingId;
      }

      // The root is not looked up by id but cast directly, so it can never produce the
      // missing-view error. A root that is not a RelativeLayout throws ClassCastException here,
      // before the remaining lookups run.
      RelativeLayout rootView_ = (RelativeLayout) rootView;

      id = R.id.suggestions_list_card;
      CardView suggestionsListCard = ViewBindings.findChildViewById(rootView, id);
      if (suggestionsListCard == null) {
        break missingId;
      }

      id = R.id.suggestions_list_series;
      ListView suggestionsListSeries = ViewBindings.findChildViewById(rootView, id);
      if (suggestionsListSeries == null) {
        break missingId;
      }

      id = R.id.title;
      AppCompatTextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The first argument becomes the private getRoot value and the local rootView_ fills the
      // public rootView field; both are the same cast view.
      return new DialogFeaturedPodcastsBinding((RelativeLayout) rootView, buttonContinue,
          buttonSkip, loadingProgress, rootView_, suggestionsListCard, suggestionsListSeries,
          title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
