/*
 * Fills the title, description and checkbox fields of SettingsItemViewCheckBox from views found by
 * id under source. It fails with the field name if a view is missing or of the wrong type. unbind
 * sets all three fields back to null.
 */
package com.melrolin.settings.view;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import butterknife.ButterKnife;

import com.melrolin.R;

public class SettingsItemViewCheckBox$$ViewBinder<T extends SettingsItemViewCheckBox> implements ButterKnife.ViewBinder<T> {

  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    target.mTitle = finder.castView(finder.findRequiredView(source, R.id.title, "field 'mTitle'"), R.id.title, "field 'mTitle'");
    target.mDescription = finder.castView(finder.findRequiredView(source, R.id.description, "field 'mDescription'"), R.id.description, "field 'mDescription'");
    target.mCheckBox = finder.castView(finder.findRequiredView(source, R.id.checkbox, "field 'mCheckBox'"), R.id.checkbox, "field 'mCheckBox'");
  }

  @Override public void unbind(T target) {
    target.mTitle = null;
    target.mDescription = null;
    target.mCheckBox = null;
  }
}
