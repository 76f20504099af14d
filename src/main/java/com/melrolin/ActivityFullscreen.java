/*
 * Shows the large player fragment over the whole content area and keeps the screen on while this
 * window is visible.
 */
package com.melrolin;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

public class ActivityFullscreen extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_KEEP_SCREEN_ON only applies while this window is shown, so nothing has to clear it
        // when the activity closes.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, Fragment.instantiate(this, FragmentPlayerLarge.class.getName()))
                .commit();
    }

}
