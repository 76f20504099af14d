/*
 * Shows the theme picker layout and turns its button taps into calls. Each theme button calls the
 * matching select method on a presenter, and the close button notifies an optional listener. The
 * constructor inflates the layout into this view, binds the click handlers through ButterKnife and
 * then creates the presenter.
 */
package com.melrolin.themes;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melrolin.R;

class ThemePickerView extends FrameLayout {
    /**
     * Lets the host learn when the picker's close button is tapped.
     */
    interface ICloseListener {
        void onClose();
    }

    /**
     * Stays null until setCloseListener is called, and close() then does nothing.
     */
    private ICloseListener mCloseListener;
    private ThemePickerPresenter mPresenter;

    public ThemePickerView(@NonNull Context context) {
        super(context);
        // Inflating with this as the root attaches the layout to this view, and the returned view
        // is what the binder searches for ids.
        ButterKnife.bind(this, LayoutInflater.from(context).inflate(R.layout.theme_picker_view, this));
        // The presenter gets the application context, not the view's own context.
        mPresenter = new ThemePickerPresenter(getContext().getApplicationContext());
    }

    /**
     * Passing null removes the current listener.
     */
    public void setCloseListener(ICloseListener listener) {
        mCloseListener = listener;
    }

    /**
     * Handlers are package-private so the binder in the same package can call them.
     */
    @OnClick(R.id.theme_empire)
    void themeEmpire() {
        mPresenter.selectEmpireTheme();
    }

    @OnClick(R.id.theme_beach)
    void themeBeach() {
        mPresenter.selectBeachTheme();
    }

    @OnClick(R.id.theme_mint)
    void themeMint() {
        mPresenter.selectMintTheme();
    }

    @OnClick(R.id.theme_graphite)
    void themeGraphite() {
        mPresenter.selectGraphiteTheme();
    }

    @OnClick(R.id.theme_formal)
    void themeFormal() {
        mPresenter.selectFormalTheme();
    }

    @OnClick(R.id.theme_lunar)
    void themeLunar() {
        mPresenter.selectLunarTheme();
    }

    @OnClick(R.id.theme_classic)
    void themeClassic() {
        mPresenter.selectClassicTheme();
    }

    @OnClick(R.id.theme_podcast_and_wine)
    void themePodcastAndWine() {
        mPresenter.selectPodcastAndWineTheme();
    }

    @OnClick(R.id.theme_classic_light)
    void themeClassicLight() {
        mPresenter.selectClassicLightTheme();
    }

    @OnClick(R.id.button_close)
    void close() {
        // The field is read once into a local, so the null check and the call use the same
        // listener.
        ICloseListener listener = mCloseListener;
        if (listener != null) {
            listener.onClose();
        }
    }
}
