/*
 * Wires click handling for a ThemePickerView. ButterKnife.bind reaches this class through the
 * target's class name. bind looks up ten views by resource id within source, and gives each one a
 * DebouncingOnClickListener that calls the matching method on target. No view references are
 * stored, and unbind does nothing, so the listeners stay on the views for as long as those views
 * live.
 */
package com.melrolin.themes;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.melrolin.R;

public class ThemePickerView$$ViewBinder<T extends ThemePickerView> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // One local is reused for every lookup, because each listener is attached right after its view
    // is found and the reference isn't needed after that.
    View view;
    // findRequiredView fails with this description if the id is absent from source, so every one
    // of these ids must exist in the inflated layout.
    view = finder.findRequiredView(source, R.id.button_close, "method 'close'");
    // The debouncing listener drops repeat clicks that arrive while an earlier click is still
    // being handled, then passes the click on to doClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // target is captured as final, so each listener keeps calling the same view instance.
        target.close();
      }
    });
    view = finder.findRequiredView(source, R.id.theme_classic, "method 'themeClassic'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.themeClassic();
      }
    });
    view = finder.findRequiredView(source, R.id.theme_classic_light, "method 'themeClassicLight'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.themeClassicLight();
      }
    });
    view = finder.findRequiredView(source, R.id.theme_empire, "method 'themeEmpire'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.themeEmpire();
      }
    });
    view = finder.findRequiredView(source, R.id.theme_podcast_and_wine, "method 'themePodcastAndWine'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.themePodcastAndWine();
      }
    });
    view = finder.findRequiredView(source, R.id.theme_beach, "method 'themeBeach'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.themeBeach();
      }
    });
    view = finder.findRequiredView(source, R.id.theme_mint, "method 'themeMint'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.themeMint();
      }
    });
    view = finder.findRequiredView(source, R.id.theme_graphite, "method 'themeGraphite'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.themeGraphite();
      }
    });
    view = finder.findRequiredView(source, R.id.theme_formal, "method 'themeFormal'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.themeFormal();
      }
    });
    view = finder.findRequiredView(source, R.id.theme_lunar, "method 'themeLunar'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.themeLunar();
      }
    });
  }

  /**
   * Empty because bind keeps no fields to clear.
   */
  @Override
  public void unbind(T target) {
  }
}
