/*
 * Holds typed references to the views of the ask-rate dialog layout: its FrameLayout root, a close
 * image, a title and two text buttons. Both inflate overloads end in bind, which looks up every
 * required child once and stores it in a final field, so callers read views straight from the
 * binding afterwards. A layout that lacks any of these ids makes bind throw rather than return a
 * partial binding.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrolin.R;

public final class AskRateDialogFragmentBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView closeButton;

  @NonNull
  public final TextView contactSupportButton;

  @NonNull
  public final TextView rateButton;

  @NonNull
  public final TextView title;

  private AskRateDialogFragmentBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView closeButton, @NonNull TextView contactSupportButton,
      @NonNull TextView rateButton, @NonNull TextView title) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.contactSupportButton = contactSupportButton;
    this.rateButton = rateButton;
    this.title = title;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AskRateDialogFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AskRateDialogFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach off still uses parent for layout params but returns the layout's own
    // root, so bind gets that root and not parent; the root is then added by hand. parent must be
    // non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.ask_rate_dialog_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AskRateDialogFragmentBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.close_button;
      ImageView closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.contact_support_button;
      TextView contactSupportButton = ViewBindings.findChildViewById(rootView, id);
      if (contactSupportButton == null) {
        break missingId;
      }

      id = R.id.rate_button;
      TextView rateButton = ViewBindings.findChildViewById(rootView, id);
      if (rateButton == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast runs only after all four lookups succeed; a root that is not a FrameLayout throws
      // ClassCastException instead of the missing-view exception.
      return new AskRateDialogFragmentBinding((FrameLayout) rootView, closeButton,
          contactSupportButton, rateButton, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
