/*
 * Binds the fragment_search layout to typed fields so callers reach its views without
 * findViewById. inflate creates the views, and bind looks up each required child by id. bind
 * checks the ids in a fixed order, stops at the first one missing and reports its resource name.
 * The root must be a LinearLayout.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrolin.R;

public final class FragmentSearchBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View searchConfirm;

  @NonNull
  public final EditText searchEditText;

  @NonNull
  public final View selectLanguage;

  private FragmentSearchBinding(@NonNull LinearLayout rootView, @NonNull View searchConfirm,
      @NonNull EditText searchEditText, @NonNull View selectLanguage) {
    this.rootView = rootView;
    this.searchConfirm = searchConfirm;
    this.searchEditText = searchEditText;
    this.selectLanguage = selectLanguage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so layout params still come from the parent, and adds the view
    // only when asked.
    View root = inflater.inflate(R.layout.fragment_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSearchBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block lets any missing view break out to the one shared error path below, with
    // id holding the id that failed.
    missingId: {
      id = R.id.search_confirm;
      View searchConfirm = ViewBindings.findChildViewById(rootView, id);
      if (searchConfirm == null) {
        break missingId;
      }
      id = R.id.search_edit_text;
      EditText searchEditText = ViewBindings.findChildViewById(rootView, id);
      if (searchEditText == null) {
        break missingId;
      }
      id = R.id.select_language;
      View selectLanguage = ViewBindings.findChildViewById(rootView, id);
      if (selectLanguage == null) {
        break missingId;
      }
      // The cast throws ClassCastException if the root is not a LinearLayout.
      return new FragmentSearchBinding((LinearLayout) rootView, searchConfirm, searchEditText,
          selectLanguage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
