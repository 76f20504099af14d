package com.melrolin.monet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;

import com.melrolin.App;
import com.melrolin.Host;
import com.melrolin.Melrolin;
import com.melrolin.Preferences;
import com.melrolin.R;
import com.melrolin.adapters.DownloadsAdapter;
import com.melrolin.premium.MembershipUtils;
import com.melrolin.premium.PremiumUpgradeActivity;
import com.melrolin.premium.UpgradeView;
import com.melrolin.repository.QueryHelper;
import com.melrolin.settings.PrefUtils;
import com.melrolin.subscribe.ActivitySubscribe;
import com.torverel.billing.view.SubscriptionTrayView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The upgrade screen and what leads to it. Unpaid runs turn the code's own premium source (App.PRO_VERSION) off;
 * the build as it is (package com.melrolin) is premium: no upgrade prompt, no discount offer, no ad slot.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void fresh() {
        MonetDb.freshPrefs(app);
        assertTrue(MembershipUtils.isPremiumMember(app));
    }

    @After
    public void restore() {
        App.PRO_VERSION = true;
    }

    private void unpaid() {
        App.PRO_VERSION = false;
        assertFalse(MembershipUtils.isPremiumMember(app));
    }

    /** The next activity started, or null; with upgrade == false, no upgrade screen among all started. */
    private Intent started(boolean upgrade) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent i = shadowOf(app).getNextStartedActivity();
        if (upgrade) {
            assertNotNull("no activity started", i);
            assertEquals(PremiumUpgradeActivity.class.getName(), i.getComponent().getClassName());
        }
        for (Intent o = i; !upgrade && o != null; o = shadowOf(app).getNextStartedActivity()) {
            assertTrue(o.getComponent() == null || !o.getComponent().getClassName().contains("PremiumUpgrade"));
        }
        return i;
    }

    private Preferences pickBeachTheme() {
        Preferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();
        Preference theme = prefs.getPreferenceManager().findPreference("app_theme");
        theme.getOnPreferenceClickListener().onPreferenceClick(theme);
        ShadowDialog.getLatestDialog().findViewById(R.id.theme_beach).performClick();
        return prefs;
    }

    @Test
    public void unpaidThemeDownloadLockAndGetPremiumOpenUpgradeScreen() {
        unpaid();
        Preferences prefs = pickBeachTheme();
        started(true);
        assertEquals(R.style.Theme_Melrolin_Base, PrefUtils.getAppTheme(app, false));
        Preference getPremium = prefs.getPreferenceManager().findPreference("get_premium");
        getPremium.getOnPreferenceClickListener().onPreferenceClick(getPremium);
        started(true);

        DownloadsAdapter.ViewHolder row = MonetDb.downloadRow(prefs);
        row.lockUnlockButton.performClick();
        started(true);
        assertFalse(row.lockUnlockButton.isChecked());
    }

    @Test
    public void premiumThemesAndDownloadLockAreOpen() throws Exception {
        Preferences prefs = pickBeachTheme();
        assertEquals(Melrolin.class.getName(), started(false).getComponent().getClassName());
        assertEquals(R.style.Theme_Melrolin_Beach, PrefUtils.getAppTheme(app, false));
        assertNull(prefs.getPreferenceManager().findPreference("get_premium"));

        DownloadsAdapter.ViewHolder row = MonetDb.downloadRow(prefs);
        row.lockUnlockButton.performClick();
        MonetDb.drainDiskIO();
        assertTrue(QueryHelper.isDownloadLocked(app, row.id));
        started(false);
    }

    private Melrolin secondLaunch() {
        App.getSharedPreferences(app).edit().putBoolean("eula_accepted", true).apply();
        PrefUtils.setAppLaunchesCount(app, 2);
        Host.bindPlaybackService(app);
        return Robolectric.buildActivity(Melrolin.class).setup().get();
    }

    @Test
    public void unpaidSecondLaunchShowsUpgradeScreenAndAdSlot() {
        unpaid();
        Melrolin main = secondLaunch();
        started(true);
        View banner = main.findViewById(R.id.banner_container);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.findViewById(R.id.remove_ads).performClick();
        started(true);
    }

    @Test
    public void premiumNoPromptsAndNoAdSlot() {
        // the upgrade screen was shown twice and closed: an unpaid user would now get the discount offer
        PrefUtils.setUpgradeScreenDisplayCount(app, 2);
        PrefUtils.setFlagUpgradeScreenClosed(app, true);
        assertEquals(View.GONE, secondLaunch().findViewById(R.id.banner_container).getVisibility());
        ActivitySubscribe subscribe = Robolectric.buildActivity(ActivitySubscribe.class).setup().get();
        assertEquals(View.GONE, subscribe.findViewById(R.id.banner_container).getVisibility());
        started(false);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void upgradeScreenShowsPlansAndBillingLeavesUserUnpaid() {
        unpaid();
        PremiumUpgradeActivity activity = Robolectric.buildActivity(PremiumUpgradeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(view instanceof UpgradeView);
        // the plans show without prices: no Play Store answers, so buying does nothing
        SubscriptionTrayView tray = view.findViewById(R.id.subscription_tray_view);
        assertEquals(View.VISIBLE, tray.getFirstOption().getVisibility());
        assertEquals("", tray.getFirstOption().getPrice().getText().toString());
        tray.getPurchaseButton().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertFalse(PrefUtils.isPremiumUser(app));
        assertTrue(PrefUtils.getOwnedPurchasesAsList(app).isEmpty());
        assertFalse(MembershipUtils.isPremiumMember(app));
    }

    @Test
    public void unpaidClosingUpgradeScreenBringsDiscountOfferOnce() {
        unpaid();
        Robolectric.buildActivity(PremiumUpgradeActivity.class).setup().pause().stop().destroy();
        ActivityController<PremiumUpgradeActivity> screen = Robolectric.buildActivity(PremiumUpgradeActivity.class).setup();
        assertEquals(2, PrefUtils.getUpgradeScreenDisplayCount(app));
        screen.get().findViewById(R.id.button_close).performClick();
        assertTrue(screen.get().isFinishing());

        Robolectric.buildActivity(ActivitySubscribe.class).setup();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        offer.dismiss();
        Robolectric.buildActivity(ActivitySubscribe.class).setup();
        assertSame(offer, ShadowDialog.getLatestDialog());
    }
}
