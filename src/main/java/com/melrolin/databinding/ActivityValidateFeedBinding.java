/*
 * Binds the R.layout.activity_validate_feed tree: a RelativeLayout root holding a button and a
 * WebView, which are exposed as final fields. inflate builds the tree and passes it to bind. bind
 * resolves both ids in order and throws a NullPointerException naming the first one it cannot
 * find.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrolin.R;

public final class ActivityValidateFeedBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button button1;

  @NonNull
  public final WebView webView1;

  private ActivityValidateFeedBinding(@NonNull RelativeLayout rootView, @NonNull Button button1,
      @NonNull WebView webView1) {
    this.rootView = rootView;
    this.button1 = button1;
    this.webView1 = webView1;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityValidateFeedBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with no parent and no attach, so the root has no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityValidateFeedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The tree is inflated detached and attached afterwards only by addView, which needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_validate_feed, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityValidateFeedBinding bind(@NonNull View rootView) {
    int id;
    // The label lets any failed lookup jump past the constructor call straight to the error path,
    // with id still set to the view that was not found.
    missingId: {
      id = R.id.button1;
      Button button1 = ViewBindings.findChildViewById(rootView, R.id.button1);
      if (button1 == null) {
        break missingId;
      }

      id = R.id.webView1;
      WebView webView1 = ViewBindings.findChildViewById(rootView, R.id.webView1);
      if (webView1 == null) {
        break missingId;
      }

      return new ActivityValidateFeedBinding((RelativeLayout) rootView, button1, webView1);
    }
    // For example, a layout without webView1 reaches here with id equal to R.id.webView1, and the
    // message ends in "id/webView1".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
