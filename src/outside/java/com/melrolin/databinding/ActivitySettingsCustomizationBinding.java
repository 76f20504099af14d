/*
 * Builds a typed holder for the customization-settings screen, inflating
 * activity_settings_customization or binding an existing tree, and exposes seven checkbox rows and
 * two expandable rows. The inflate overloads both hand the inflated root to bind, which checks
 * each row in turn and throws on the first one missing, naming it by resource name. The private
 * constructor is reached only after all nine views are found, so no field of a returned binding is
 * null.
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
import com.melrolin.settings.view.SettingsItemViewCheckBox;
import com.melrolin.settings.view.SettingsItemViewExpando;

public final class ActivitySettingsCustomizationBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final SettingsItemViewCheckBox disablePeripherals;

  @NonNull
  public final SettingsItemViewCheckBox misbehaveFocus;

  @NonNull
  public final SettingsItemViewCheckBox remoteActAsForwardRewind;

  @NonNull
  public final SettingsItemViewCheckBox requireWifiAlways;

  @NonNull
  public final SettingsItemViewCheckBox resumeAfterNoisy;

  @NonNull
  public final SettingsItemViewCheckBox showDiskUsage;

  @NonNull
  public final SettingsItemViewCheckBox showShortTimeSince;

  @NonNull
  public final SettingsItemViewExpando skipForwardAmount;

  @NonNull
  public final SettingsItemViewExpando skipRewindAmount;

  /**
   * Private, so instances come only from bind after each view has been found and null-checked.
   */
  private ActivitySettingsCustomizationBinding(@NonNull RelativeLayout rootView,
      @NonNull SettingsItemViewCheckBox disablePeripherals,
      @NonNull SettingsItemViewCheckBox misbehaveFocus,
      @NonNull SettingsItemViewCheckBox remoteActAsForwardRewind,
      @NonNull SettingsItemViewCheckBox requireWifiAlways,
      @NonNull SettingsItemViewCheckBox resumeAfterNoisy,
      @NonNull SettingsItemViewCheckBox showDiskUsage,
      @NonNull SettingsItemViewCheckBox showShortTimeSince,
      @NonNull SettingsItemViewExpando skipForwardAmount,
      @NonNull SettingsItemViewExpando skipRewindAmount) {
    this.rootView = rootView;
    this.disablePeripherals = disablePeripherals;
    this.misbehaveFocus = misbehaveFocus;
    this.remoteActAsForwardRewind = remoteActAsForwardRewind;
    this.requireWifiAlways = requireWifiAlways;
    this.resumeAfterNoisy = resumeAfterNoisy;
    this.showDiskUsage = showDiskUsage;
    this.showShortTimeSince = showShortTimeSince;
    this.skipForwardAmount = skipForwardAmount;
    this.skipRewindAmount = skipRewindAmount;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsCustomizationBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the inflated root has no layout params from a container and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsCustomizationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so the inflater returns the layout's own root; a non-null
    // parent only lends it layout params.
    View root = inflater.inflate(R.layout.activity_settings_customization, parent, false);
    if (attachToParent) {
      // Attaching requires parent to be non-null; attachToParent true with a null parent throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsCustomizationBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Any break leaves this block before the return and lands on the error lines below, where id
    // still names the failed lookup. Lookups run in alphabetical order of id name: if
    // misbehave_focus and skip_rewind_amount are both missing, the break happens at
    // misbehave_focus and the message names it.
    missingId: {
      id = R.id.disable_peripherals;
      SettingsItemViewCheckBox disablePeripherals = ViewBindings.findChildViewById(rootView, id);
      if (disablePeripherals == null) {
        break missingId;
      }

      id = R.id.misbehave_focus;
      SettingsItemViewCheckBox misbehaveFocus = ViewBindings.findChildViewById(rootView, id);
      if (misbehaveFocus == null) {
        break missingId;
      }

      id = R.id.remote_act_as_forward_rewind;
      // The generic lookup is cast to SettingsItemViewCheckBox on assignment, so a view with this
      // id of another class throws ClassCastException instead of producing the missing-view
      // message.
      SettingsItemViewCheckBox remoteActAsForwardRewind = ViewBindings.findChildViewById(rootView, id);
      if (remoteActAsForwardRewind == null) {
        break missingId;
      }

      id = R.id.require_wifi_always;
      SettingsItemViewCheckBox requireWifiAlways = ViewBindings.findChildViewById(rootView, id);
      if (requireWifiAlways == null) {
        break missingId;
      }

      id = R.id.resume_after_noisy;
      SettingsItemViewCheckBox resumeAfterNoisy = ViewBindings.findChildViewById(rootView, id);
      if (resumeAfterNoisy == null) {
        break missingId;
      }

      id = R.id.show_disk_usage;
      SettingsItemViewCheckBox showDiskUsage = ViewBindings.findChildViewById(rootView, id);
      if (showDiskUsage == null) {
        break missingId;
      }

      id = R.id.show_short_time_since;
      SettingsItemViewCheckBox showShortTimeSince = ViewBindings.findChildViewById(rootView, id);
      if (showShortTimeSince == null) {
        break missingId;
      }

      id = R.id.skip_forward_amount;
      SettingsItemViewExpando skipForwardAmount = ViewBindings.findChildViewById(rootView, id);
      if (skipForwardAmount == null) {
        break missingId;
      }

      id = R.id.skip_rewind_amount;
      SettingsItemViewExpando skipRewindAmount = ViewBindings.findChildViewById(rootView, id);
      if (skipRewindAmount == null) {
        break missingId;
      }

      // The root must be a RelativeLayout; otherwise this cast throws ClassCastException even
      // though all nine children were found.
      return new ActivitySettingsCustomizationBinding((RelativeLayout) rootView, disablePeripherals,
          misbehaveFocus, remoteActAsForwardRewind, requireWifiAlways, resumeAfterNoisy,
          showDiskUsage, showShortTimeSince, skipForwardAmount, skipRewindAmount);
    }
    // getResourceName gives the id in its full package:type/entry form for the error text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
