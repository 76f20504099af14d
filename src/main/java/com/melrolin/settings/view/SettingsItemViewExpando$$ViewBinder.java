/*
 * Fills the title and description fields of SettingsItemViewExpando from views found by id under
 * source, failing with the field name if either is missing or not a TextView. unbind nulls both
 * fields.
 */
package com.melrolin.settings.view;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melrolin.R;

public class SettingsItemViewExpando$$ViewBinder<T extends SettingsItemViewExpando> implements ButterKnife.ViewBinder<T> {

  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    target.mTitle = finder.castView(finder.findRequiredView(source, R.id.title, "field 'mTitle'"), R.id.title, "field 'mTitle'");
    target.mDescription = finder.castView(finder.findRequiredView(source, R.id.description, "field 'mDescription'"), R.id.description, "field 'mDescription'");
  }

  @Override public void unbind(T target) {
    target.mTitle = null;
    target.mDescription = null;
  }
}
