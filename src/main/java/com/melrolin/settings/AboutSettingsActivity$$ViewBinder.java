/*
 * Wires AboutSettingsActivity's version label and four row click handlers to views found by id
 * under source. bind looks up each required id and fails if one is absent. It stores the label in
 * mVersionName and gives each row a debouncing listener, which drops rapid repeat clicks, that
 * forwards to the matching activity method. unbind clears only the stored label.
 */
package com.melrolin.settings;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.melrolin.R;

public class AboutSettingsActivity$$ViewBinder<T extends AboutSettingsActivity> implements ButterKnife.ViewBinder<T> {

  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description string appears only in the error raised when the id is missing or the view
    // is not a TextView.
    target.mVersionName = finder.castView(finder.findRequiredView(source, R.id.version_name, "field 'mVersionName'"), R.id.version_name, "field 'mVersionName'");
    view = finder.findRequiredView(source, R.id.credits, "method 'creditsClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {

      @Override public void doClick(View p0) {
        target.creditsClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.contact_us, "method 'contactUsClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {

      @Override public void doClick(View p0) {
        target.contactUsClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.terms_of_service, "method 'termsOfServiceClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {

      @Override public void doClick(View p0) {
        target.termsOfServiceClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.privacy_policy, "method 'privacyPolicyClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {

      @Override public void doClick(View p0) {
        target.privacyPolicyClicked();
      }
    });
  }

  @Override public void unbind(T target) {
    target.mVersionName = null;
  }
}
