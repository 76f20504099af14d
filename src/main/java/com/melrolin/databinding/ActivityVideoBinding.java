/*
 * Binds the R.layout.activity_video tree, a RelativeLayout root containing one ModifiedVideoView.
 * inflate creates the tree, optionally adds it to a parent, and delegates to bind, which resolves
 * the video view or throws.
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
import com.melrolin.media.ModifiedVideoView;

public final class ActivityVideoBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ModifiedVideoView videoView1;

  private ActivityVideoBinding(@NonNull RelativeLayout rootView,
      @NonNull ModifiedVideoView videoView1) {
    this.rootView = rootView;
    this.videoView1 = videoView1;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVideoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The tree is inflated detached, so parent only shapes the layout params. A true
    // attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_video, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVideoBinding bind(@NonNull View rootView) {
    int id;
    // Only one view is required, so id can only hold R.id.videoView1 when the break is taken.
    missingId: {
      id = R.id.videoView1;
      ModifiedVideoView videoView1 = ViewBindings.findChildViewById(rootView, R.id.videoView1);
      if (videoView1 == null) {
        break missingId;
      }

      // The root must be a RelativeLayout, or this cast throws ClassCastException.
      return new ActivityVideoBinding((RelativeLayout) rootView, videoView1);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
