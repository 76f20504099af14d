/*
 * Binds the fragment_edittags layout, whose RelativeLayout root holds a button, an edit field, a
 * spinner, a linear layout, a list, an empty-state text and a label text. The inflate overloads
 * feed the inflated root into bind. bind looks up all seven children one after another and builds
 * the binding only when every one is present. The first lookup that returns null stops the
 * sequence, and the id it was looking for becomes the subject of the thrown exception.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrolin.R;

public final class FragmentEdittagsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button button1;

  @NonNull
  public final EditText editText1;

  /**
   * The view with id android.R.id.empty is bound as a TextView, so the layout must give that id to
   * a TextView or a subclass, or bind throws ClassCastException.
   */
  @NonNull
  public final TextView empty;

  @NonNull
  public final LinearLayout linearLayout1;

  @NonNull
  public final ListView list;

  @NonNull
  public final Spinner spinner1;

  @NonNull
  public final TextView textView1;

  private FragmentEdittagsBinding(@NonNull RelativeLayout rootView, @NonNull Button button1,
      @NonNull EditText editText1, @NonNull TextView empty, @NonNull LinearLayout linearLayout1,
      @NonNull ListView list, @NonNull Spinner spinner1, @NonNull TextView textView1) {
    this.rootView = rootView;
    this.button1 = button1;
    this.editText1 = editText1;
    this.empty = empty;
    this.linearLayout1 = linearLayout1;
    this.list = list;
    this.spinner1 = spinner1;
    this.textView1 = textView1;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEdittagsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and leaves the result detached, so the root gets no layout params
    // from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEdittagsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_edittags, parent, false);
    // The inflater never attaches the view itself; this addView does, so attachToParent true with
    // a null parent throws here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEdittagsBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that its last value survives the break and reaches the
    // error path below.
    int id;
    missingId: {
      id = R.id.button1;
      Button button1 = ViewBindings.findChildViewById(rootView, id);
      if (button1 == null) {
        break missingId;
      }

      id = R.id.editText1;
      EditText editText1 = ViewBindings.findChildViewById(rootView, id);
      if (editText1 == null) {
        break missingId;
      }

      // Framework ids, like android.R.id.list below, are mixed here with app ids from R.id.
      id = android.R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.linearLayout1;
      LinearLayout linearLayout1 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout1 == null) {
        break missingId;
      }

      id = android.R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.spinner1;
      Spinner spinner1 = ViewBindings.findChildViewById(rootView, id);
      if (spinner1 == null) {
        break missingId;
      }

      id = R.id.textView1;
      TextView textView1 = ViewBindings.findChildViewById(rootView, id);
      if (textView1 == null) {
        break missingId;
      }

      // Reached only after all seven lookups returned non-null views. The root must be a
      // RelativeLayout for this cast to succeed.
      return new FragmentEdittagsBinding((RelativeLayout) rootView, button1, editText1, empty,
          linearLayout1, list, spinner1, textView1);
    }
    // If, say, button1 and editText1 are found but the empty view is not, id holds
    // android.R.id.empty and the message names android:id/empty.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
