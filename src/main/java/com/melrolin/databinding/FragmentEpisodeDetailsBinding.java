/*
 * Binds the fragment_episode_details layout, whose root is a LinearLayout, to nineteen child
 * views. These cover a header area, episode text fields, play and download progress, and download
 * and stream controls. Both inflate overloads pass the inflated root to bind, which resolves every
 * child by its R.id in the same order as the fields. bind constructs the binding only after all
 * nineteen lookups succeed. A single missing view aborts the whole bind with a
 * NullPointerException naming that view's resource id, so a partially filled binding is never
 * returned. Callers reach the root through getRoot and the children through the public final
 * fields.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrolin.R;
import com.melrolin.customviews.ImageViewRoundedCorners;

public final class FragmentEpisodeDetailsBinding implements ViewBinding {
  /**
   * The root is private, unlike the child fields, and is reached through getRoot, which returns it
   * typed as LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView buttonDownload;

  /**
   * The stream control is bound as a FrameLayout, so its id must belong to a FrameLayout or a
   * subclass in the layout. A different widget type fails with a ClassCastException during bind.
   */
  @NonNull
  public final FrameLayout buttonStream;

  @NonNull
  public final TextView description;

  @NonNull
  public final ProgressBar downloadProgress;

  @NonNull
  public final TextView downloadProgressText;

  @NonNull
  public final TextView duration;

  /**
   * Bound with the app's own ImageViewRoundedCorners type, so the layout must declare that class,
   * or a subclass, for this id.
   */
  @NonNull
  public final ImageViewRoundedCorners episodeImage;

  @NonNull
  public final TextView episodeSize;

  @NonNull
  public final FrameLayout fakeToolbar;

  @NonNull
  public final ImageView headerBackgroundImage;

  @NonNull
  public final RelativeLayout headerContainer;

  /**
   * logoOverlay and statusBarPlaceholder are typed as plain View, so any widget type under their
   * ids binds without a cast failure.
   */
  @NonNull
  public final View logoOverlay;

  @NonNull
  public final ImageView navigationUp;

  @NonNull
  public final TextView playProgress;

  @NonNull
  public final TextView playProgressSeparatorLeft;

  @NonNull
  public final TextView publishDate;

  @NonNull
  public final View statusBarPlaceholder;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  /**
   * Each argument is stored as given. bind only calls this after every lookup returned a non-null
   * view, which keeps the NonNull annotations true.
   */
  private FragmentEpisodeDetailsBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView buttonDownload, @NonNull FrameLayout buttonStream,
      @NonNull TextView description, @NonNull ProgressBar downloadProgress,
      @NonNull TextView downloadProgressText, @NonNull TextView duration,
      @NonNull ImageViewRoundedCorners episodeImage, @NonNull TextView episodeSize,
      @NonNull FrameLayout fakeToolbar, @NonNull ImageView headerBackgroundImage,
      @NonNull RelativeLayout headerContainer, @NonNull View logoOverlay,
      @NonNull ImageView navigationUp, @NonNull TextView playProgress,
      @NonNull TextView playProgressSeparatorLeft, @NonNull TextView publishDate,
      @NonNull View statusBarPlaceholder, @NonNull TextView subtitle, @NonNull TextView title) {
    this.rootView = rootView;
    this.buttonDownload = buttonDownload;
    this.buttonStream = buttonStream;
    this.description = description;
    this.downloadProgress = downloadProgress;
    this.downloadProgressText = downloadProgressText;
    this.duration = duration;
    this.episodeImage = episodeImage;
    this.episodeSize = episodeSize;
    this.fakeToolbar = fakeToolbar;
    this.headerBackgroundImage = headerBackgroundImage;
    this.headerContainer = headerContainer;
    this.logoOverlay = logoOverlay;
    this.navigationUp = navigationUp;
    this.playProgress = playProgress;
    this.playProgressSeparatorLeft = playProgressSeparatorLeft;
    this.publishDate = publishDate;
    this.statusBarPlaceholder = statusBarPlaceholder;
    this.subtitle = subtitle;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Convenience overload that inflates with no parent and no attachment, so the root gets no
   * layout params from a container.
   */
  @NonNull
  public static FragmentEpisodeDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEpisodeDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with the parent but attach false gives the root the parent's layout params and
    // leaves attachment to the check below. attachToParent true therefore requires a non-null
    // parent.
    View root = inflater.inflate(R.layout.fragment_episode_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEpisodeDetailsBinding bind(@NonNull View rootView) {
    // id is assigned before every lookup so that, after a break, it still names the view that was
    // not found.
    int id;
    missingId: {
      id = R.id.button_download;
      ImageView buttonDownload = ViewBindings.findChildViewById(rootView, id);
      if (buttonDownload == null) {
        break missingId;
      }

      id = R.id.button_stream;
      FrameLayout buttonStream = ViewBindings.findChildViewById(rootView, id);
      if (buttonStream == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.download_progress;
      ProgressBar downloadProgress = ViewBindings.findChildViewById(rootView, id);
      if (downloadProgress == null) {
        break missingId;
      }

      id = R.id.download_progress_text;
      TextView downloadProgressText = ViewBindings.findChildViewById(rootView, id);
      if (downloadProgressText == null) {
        break missingId;
      }

      id = R.id.duration;
      TextView duration = ViewBindings.findChildViewById(rootView, id);
      if (duration == null) {
        break missingId;
      }

      id = R.id.episode_image;
      // findChildViewById has a generic return type, so the cast to ImageViewRoundedCorners
      // happens at this assignment rather than inside the lookup.
      ImageViewRoundedCorners episodeImage = ViewBindings.findChildViewById(rootView, id);
      if (episodeImage == null) {
        break missingId;
      }

      id = R.id.episode_size;
      TextView episodeSize = ViewBindings.findChildViewById(rootView, id);
      if (episodeSize == null) {
        break missingId;
      }

      id = R.id.fake_toolbar;
      FrameLayout fakeToolbar = ViewBindings.findChildViewById(rootView, id);
      if (fakeToolbar == null) {
        break missingId;
      }

      id = R.id.header_background_image;
      ImageView headerBackgroundImage = ViewBindings.findChildViewById(rootView, id);
      if (headerBackgroundImage == null) {
        break missingId;
      }

      id = R.id.header_container;
      RelativeLayout headerContainer = ViewBindings.findChildViewById(rootView, id);
      if (headerContainer == null) {
        break missingId;
      }

      id = R.id.logo_overlay;
      View logoOverlay = ViewBindings.findChildViewById(rootView, id);
      if (logoOverlay == null) {
        break missingId;
      }

      id = R.id.navigation_up;
      ImageView navigationUp = ViewBindings.findChildViewById(rootView, id);
      if (navigationUp == null) {
        break missingId;
      }

      id = R.id.play_progress;
      TextView playProgress = ViewBindings.findChildViewById(rootView, id);
      if (playProgress == null) {
        break missingId;
      }

      id = R.id.play_progress_separator_left;
      TextView playProgressSeparatorLeft = ViewBindings.findChildViewById(rootView, id);
      if (playProgressSeparatorLeft == null) {
        break missingId;
      }

      id = R.id.publish_date;
      TextView publishDate = ViewBindings.findChildViewById(rootView, id);
      if (publishDate == null) {
        break missingId;
      }

      id = R.id.status_bar_placeholder;
      View statusBarPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (statusBarPlaceholder == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Reached only when all nineteen lookups succeeded. The cast requires the layout's root
      // element to be a LinearLayout.
      return new FragmentEpisodeDetailsBinding((LinearLayout) rootView, buttonDownload, buttonStream,
          description, downloadProgress, downloadProgressText, duration, episodeImage, episodeSize,
          fakeToolbar, headerBackgroundImage, headerContainer, logoOverlay, navigationUp,
          playProgress, playProgressSeparatorLeft, publishDate, statusBarPlaceholder, subtitle,
          title);
    }
    // getResourceName yields a name of the form package:type/entry. For example, when every view
    // but title is found, id is R.id.title and the message ends in id/title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
