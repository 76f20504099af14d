/*
 * Every method has an empty body, so calling init, load, resume, pause, destroy or the search-ad
 * methods has no effect on the given views or activity.
 */
package com.melrolin;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

/**
 * Suppresses all warnings for the class.
 */
@SuppressWarnings("ALL")
public class LoadAd {
    public static void init(Activity activity) {

    }

    public void destroy() {

    }

    public void load(LinearLayout adcontainer, Melrolin melrolin) {

    }

    public void resume() {

    }

    public void pause() {

    }

    public void loadxmlad(View adcontainertwo) {

    }

    public void loadSearchAd(LinearLayout adcontainer, FragmentActivity activity) {

    }

    public void updateSearchAd(String s) {

    }
}
