/*
 * Builds a typed holder for the automation-settings screen, inflating activity_settings_automation
 * or binding an existing tree, and exposes its nine setting rows as final fields. Each inflate
 * overload delegates to bind, which resolves the rows one id at a time and reports the first
 * missing one by resource name instead of returning a partial binding. Six rows are checkbox items
 * and three are expandable items, and bind expects each id to resolve to that exact kind of view.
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

public final class ActivitySettingsAutomationBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final SettingsItemViewCheckBox autoDownload;

  @NonNull
  public final SettingsItemViewExpando autoRefresh;

  @NonNull
  public final SettingsItemViewExpando diagnoseSettings;

  @NonNull
  public final SettingsItemViewCheckBox notifications;

  @NonNull
  public final SettingsItemViewCheckBox refreshOnLaunch;

  @NonNull
  public final SettingsItemViewCheckBox refreshOnPower;

  @NonNull
  public final SettingsItemViewCheckBox requireBatteryAuto;

  @NonNull
  public final SettingsItemViewCheckBox requirePowerAuto;

  @NonNull
  public final SettingsItemViewCheckBox requireWifiAuto;

  /**
   * Private, so the only path to an instance is bind, after every argument has passed its null
   * check.
   */
  private ActivitySettingsAutomationBinding(@NonNull RelativeLayout rootView,
      @NonNull SettingsItemViewCheckBox autoDownload, @NonNull SettingsItemViewExpando autoRefresh,
      @NonNull SettingsItemViewExpando diagnoseSettings,
      @NonNull SettingsItemViewCheckBox notifications,
      @NonNull SettingsItemViewCheckBox refreshOnLaunch,
      @NonNull SettingsItemViewCheckBox refreshOnPower,
      @NonNull SettingsItemViewCheckBox requireBatteryAuto,
      @NonNull SettingsItemViewCheckBox requirePowerAuto,
      @NonNull SettingsItemViewCheckBox requireWifiAuto) {
    this.rootView = rootView;
    this.autoDownload = autoDownload;
    this.autoRefresh = autoRefresh;
    this.diagnoseSettings = diagnoseSettings;
    this.notifications = notifications;
    this.refreshOnLaunch = refreshOnLaunch;
    this.refreshOnPower = refreshOnPower;
    this.requireBatteryAuto = requireBatteryAuto;
    this.requirePowerAuto = requirePowerAuto;
    this.requireWifiAuto = requireWifiAuto;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsAutomationBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the inflated root gets no layout params from a container and is left
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsAutomationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here means the inflater returns the inflated root itself; attaching is done
    // separately below only when asked, and then parent must be non-null or addView throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.activity_settings_automation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsAutomationBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Leaving this block by break is the only way to reach the exception below; the successful
    // path returns from inside it. Example: if auto_download and auto_refresh exist but
    // diagnose_settings does not, id holds R.id.diagnose_settings at the break and later lookups
    // never run.
    missingId: {
      id = R.id.auto_download;
      // findChildViewById is generic, so the result is cast to the declared type on assignment; a
      // view that has this id but is not a SettingsItemViewCheckBox fails with ClassCastException
      // rather than the missing-view message.
      SettingsItemViewCheckBox autoDownload = ViewBindings.findChildViewById(rootView, id);
      if (autoDownload == null) {
        break missingId;
      }

      id = R.id.auto_refresh;
      SettingsItemViewExpando autoRefresh = ViewBindings.findChildViewById(rootView, id);
      if (autoRefresh == null) {
        break missingId;
      }

      id = R.id.diagnose_settings;
      SettingsItemViewExpando diagnoseSettings = ViewBindings.findChildViewById(rootView, id);
      if (diagnoseSettings == null) {
        break missingId;
      }

      id = R.id.notifications;
      SettingsItemViewCheckBox notifications = ViewBindings.findChildViewById(rootView, id);
      if (notifications == null) {
        break missingId;
      }

      id = R.id.refresh_on_launch;
      SettingsItemViewCheckBox refreshOnLaunch = ViewBindings.findChildViewById(rootView, id);
      if (refreshOnLaunch == null) {
        break missingId;
      }

      id = R.id.refresh_on_power;
      SettingsItemViewCheckBox refreshOnPower = ViewBindings.findChildViewById(rootView, id);
      if (refreshOnPower == null) {
        break missingId;
      }

      id = R.id.require_battery_auto;
      SettingsItemViewCheckBox requireBatteryAuto = ViewBindings.findChildViewById(rootView, id);
      if (requireBatteryAuto == null) {
        break missingId;
      }

      id = R.id.require_power_auto;
      SettingsItemViewCheckBox requirePowerAuto = ViewBindings.findChildViewById(rootView, id);
      if (requirePowerAuto == null) {
        break missingId;
      }

      id = R.id.require_wifi_auto;
      SettingsItemViewCheckBox requireWifiAuto = ViewBindings.findChildViewById(rootView, id);
      if (requireWifiAuto == null) {
        break missingId;
      }

      // Casting the root requires the layout's top-level view to be a RelativeLayout; anything
      // else throws ClassCastException here.
      return new ActivitySettingsAutomationBinding((RelativeLayout) rootView, autoDownload,
          autoRefresh, diagnoseSettings, notifications, refreshOnLaunch, refreshOnPower,
          requireBatteryAuto, requirePowerAuto, requireWifiAuto);
    }
    // getResourceName yields the full package:type/entry form of the id, so the message points at
    // the exact layout entry that is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
