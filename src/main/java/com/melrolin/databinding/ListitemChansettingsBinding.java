/*
 * Holds the views of one inflated listitem_chansettings layout: a RelativeLayout root, two
 * buttons, a rounded image, five Switch widgets and two text views. inflate inflates the layout,
 * attaches it to the parent if asked, and passes the root to bind. bind finds each of the ten
 * children by id in declaration order and builds the instance only if every lookup succeeds. A
 * binding that exists therefore has every view field set. Any absent child ends bind with a
 * NullPointerException naming it.
 */
package com.melrolin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrolin.R;
import com.melrolin.customviews.ButtonFlatTintAccentColor;
import com.melrolin.customviews.ImageViewRoundedCorners;

public final class ListitemChansettingsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ButtonFlatTintAccentColor button1;

  @NonNull
  public final ButtonFlatTintAccentColor button2;

  @NonNull
  public final ImageViewRoundedCorners imageView1;

  @NonNull
  public final Switch switch1;

  @NonNull
  public final Switch switch2;

  @NonNull
  public final Switch switch3;

  @NonNull
  public final Switch switch4;

  @NonNull
  public final Switch switch5;

  @NonNull
  public final TextView textView1;

  @NonNull
  public final TextView textView2;

  private ListitemChansettingsBinding(@NonNull RelativeLayout rootView,
      @NonNull ButtonFlatTintAccentColor button1, @NonNull ButtonFlatTintAccentColor button2,
      @NonNull ImageViewRoundedCorners imageView1, @NonNull Switch switch1,
      @NonNull Switch switch2, @NonNull Switch switch3, @NonNull Switch switch4,
      @NonNull Switch switch5, @NonNull TextView textView1, @NonNull TextView textView2) {
    this.rootView = rootView;
    this.button1 = button1;
    this.button2 = button2;
    this.imageView1 = imageView1;
    this.switch1 = switch1;
    this.switch2 = switch2;
    this.switch3 = switch3;
    this.switch4 = switch4;
    this.switch5 = switch5;
    this.textView1 = textView1;
    this.textView2 = textView2;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListitemChansettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListitemChansettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the layout root, not the parent, is what gets bound. The parent
    // contributes only layout parameters.
    View root = inflater.inflate(R.layout.listitem_chansettings, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true; a null parent throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListitemChansettingsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // A null result breaks out of this block, and the throw reads id to name the missing view.
    // With ten lookups in sequence, only the earliest missing one is reported: if switch2 and
    // switch4 were both absent, switch2 would be named.
    missingId: {
      id = R.id.button1;
      ButtonFlatTintAccentColor button1 = ViewBindings.findChildViewById(rootView, id);
      if (button1 == null) {
        break missingId;
      }

      id = R.id.button2;
      ButtonFlatTintAccentColor button2 = ViewBindings.findChildViewById(rootView, id);
      if (button2 == null) {
        break missingId;
      }

      id = R.id.imageView1;
      ImageViewRoundedCorners imageView1 = ViewBindings.findChildViewById(rootView, id);
      if (imageView1 == null) {
        break missingId;
      }

      id = R.id.switch1;
      // The result is cast to Switch at this assignment, so a view with this id of another class
      // throws ClassCastException rather than being reported as missing.
      Switch switch1 = ViewBindings.findChildViewById(rootView, id);
      if (switch1 == null) {
        break missingId;
      }

      id = R.id.switch2;
      Switch switch2 = ViewBindings.findChildViewById(rootView, id);
      if (switch2 == null) {
        break missingId;
      }

      id = R.id.switch3;
      Switch switch3 = ViewBindings.findChildViewById(rootView, id);
      if (switch3 == null) {
        break missingId;
      }

      id = R.id.switch4;
      Switch switch4 = ViewBindings.findChildViewById(rootView, id);
      if (switch4 == null) {
        break missingId;
      }

      id = R.id.switch5;
      Switch switch5 = ViewBindings.findChildViewById(rootView, id);
      if (switch5 == null) {
        break missingId;
      }

      id = R.id.textView1;
      TextView textView1 = ViewBindings.findChildViewById(rootView, id);
      if (textView1 == null) {
        break missingId;
      }

      id = R.id.textView2;
      TextView textView2 = ViewBindings.findChildViewById(rootView, id);
      if (textView2 == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root handed to bind is not a RelativeLayout.
      return new ListitemChansettingsBinding((RelativeLayout) rootView, button1, button2, imageView1,
          switch1, switch2, switch3, switch4, switch5, textView1, textView2);
    }
    // getResourceName resolves the id recorded before the break into its full resource name for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
