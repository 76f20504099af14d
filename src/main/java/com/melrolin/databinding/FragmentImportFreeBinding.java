/*
 * Binds the fragment_import_free layout, a RelativeLayout root with one Button and one TextView.
 * Both inflate overloads pass the inflated root to bind. bind finds the button and then the text
 * view, and throws a NullPointerException naming the first id it could not find.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrolin.R;

public final class FragmentImportFreeBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button button;

  @NonNull
  public final TextView textView;

  private FragmentImportFreeBinding(@NonNull RelativeLayout rootView, @NonNull Button button,
      @NonNull TextView textView) {
    this.rootView = rootView;
    this.button = button;
    this.textView = textView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentImportFreeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentImportFreeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only, and attaching happens below. attachToParent true
    // with a null parent throws at addView.
    View root = inflater.inflate(R.layout.fragment_import_free, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentImportFreeBinding bind(@NonNull View rootView) {
    int id;
    // Any null lookup breaks out of this block to the error path with id unchanged.
    missingId: {
      id = R.id.button;
      Button button = ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      // Reached only when both views were found; a root other than a RelativeLayout fails at this
      // cast.
      return new FragmentImportFreeBinding((RelativeLayout) rootView, button, textView);
    }
    // If the layout lacks the button, id still holds R.id.button and the message names that id.
    // The text view is then never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
