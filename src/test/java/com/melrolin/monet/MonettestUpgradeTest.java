package com.melrolin.monet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;

import com.melrolin.App;
import com.melrolin.Preferences;
import com.melrolin.R;
import com.melrolin.premium.MembershipUtils;
import com.melrolin.premium.PremiumUpgradeActivity;
import com.melrolin.premium.UpgradeView;
import com.melrolin.settings.PrefUtils;
import com.melrolin.subscribe.ActivitySubscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Unpaid user (the code's own premium source App.PRO_VERSION turned off): the upgrade screen and its callers. */
@RunWith(RobolectricTestRunner.class)
public class MonettestUpgradeTest {

    private Application app;

    @Before
    public void unpaid() {
        app = RuntimeEnvironment.getApplication();
        App.PRO_VERSION = false;
        assertFalse(MembershipUtils.isPremiumMember(app));
    }

    @After
    public void restore() {
        App.PRO_VERSION = true;
    }

    private Intent nextStarted() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private static void assertUpgradeScreen(Intent intent) {
        assertNotNull(intent);
        assertEquals(PremiumUpgradeActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void lockedThemeOpensUpgradeScreen() {
        Preferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();
        Preference theme = prefs.getPreferenceManager().findPreference("app_theme");
        theme.getOnPreferenceClickListener().onPreferenceClick(theme);
        Dialog picker = ShadowDialog.getLatestDialog();
        picker.findViewById(R.id.theme_beach).performClick();
        assertUpgradeScreen(nextStarted());
    }

    @Test
    public void bannerRemoveAdsOpensUpgradeScreen() {
        ActivitySubscribe activity = Robolectric.buildActivity(ActivitySubscribe.class).setup().get();
        View banner = activity.findViewById(R.id.banner_container);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.findViewById(R.id.remove_ads).performClick();
        assertUpgradeScreen(nextStarted());
    }

    @Test
    public void upgradeScreenShowsAndBillingLeavesUserUnpaid() {
        ActivityController<PremiumUpgradeActivity> screen = Robolectric.buildActivity(PremiumUpgradeActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        PremiumUpgradeActivity activity = screen.get();
        UpgradeView view = (UpgradeView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertNotNull(view);
        assertEquals(1, PrefUtils.getUpgradeScreenDisplayCount(app));
        assertFalse(PrefUtils.isPremiumUser(app));
        assertTrue(PrefUtils.getOwnedPurchasesAsList(app).isEmpty());
    }
}
