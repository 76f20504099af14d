/*
 * Connects SearchSeriesItem's five view fields to views under source and routes clicks on the
 * subscribe button and the description to subscribe and showDescription. Those two views are each
 * looked up once and serve as both a field and a click source. Every lookup fails with the named
 * field if its view is missing. unbind clears the five fields but leaves the listeners on the
 * views.
 */
package com.melrolin.subscribe.search;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.melrolin.R;

public class SearchSeriesItem$$ViewBinder<T extends SearchSeriesItem> implements ButterKnife.ViewBinder<T> {

  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    target.mImage = finder.castView(finder.findRequiredView(source, R.id.image, "field 'mImage'"), R.id.image, "field 'mImage'");
    view = finder.findRequiredView(source, R.id.subscribe_button, "field 'mSubscribeButton' and method 'subscribe'");
    // Stored without a cast because the field is declared as a plain View.
    target.mSubscribeButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {

      @Override public void doClick(View p0) {
        target.subscribe();
      }
    });
    target.mTitle = finder.castView(finder.findRequiredView(source, R.id.title, "field 'mTitle'"), R.id.title, "field 'mTitle'");
    view = finder.findRequiredView(source, R.id.description, "field 'mDescription' and method 'showDescription'");
    target.mDescription = finder.castView(view, R.id.description, "field 'mDescription'");
    view.setOnClickListener(new DebouncingOnClickListener() {

      @Override public void doClick(View p0) {
        target.showDescription();
      }
    });
    target.mSponsoredContentLabel = finder.castView(finder.findRequiredView(source, R.id.sponsored_content_label, "field 'mSponsoredContentLabel'"), R.id.sponsored_content_label, "field 'mSponsoredContentLabel'");
  }

  @Override public void unbind(T target) {
    target.mImage = null;
    target.mSubscribeButton = null;
    target.mTitle = null;
    target.mDescription = null;
    target.mSponsoredContentLabel = null;
  }
}
