/*
 * Shows the About screen of the settings. onCreate inflates the layout, lets ButterKnife fill
 * mVersionName and hook four rows to the click handlers, then writes the version text. Each
 * handler sends the user elsewhere: a support message, an in-app HTML page or the browser.
 */
package com.melrolin.settings;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melrolin.ActivityHtml;
import com.melrolin.App;
import com.melrolin.R;
import com.melrolin.utils.BrowserUtils;
import com.melrolin.utils.Misc;

import java.util.List;

import com.melrolin.utils.SupportHelper;

public class AboutSettingsActivity extends SettingsBaseActivity {

    @Bind(R.id.version_name) TextView mVersionName;

    private void afterViews() {
        mVersionName.setText(getString(R.string.app_version_number, Misc.getVersionNameForUser()));
    }

    @OnClick(R.id.contact_us) void contactUsClicked() {
        // The owned purchases and the app language go to SupportHelper with the subject, whose
        // build label is chosen from App.PRO_VERSION.
        List<String> ownedPurchases = PrefUtils.getOwnedPurchasesAsList(this);
        SupportHelper.contactSupport(this, "support@company.example", "Melrolin " + (App.PRO_VERSION ? "Pro" : "Free") +
                " Support", ownedPurchases, PrefUtils.getAppLanguage(this));
    }

    @OnClick(R.id.credits) void creditsClicked () {
        Intent intent = new Intent(this, ActivityHtml.class);
        // The page is passed by file name under the "filename" extra rather than as a URL.
        intent.putExtra("filename", "credits.html");
        startActivity(intent);
    }

    /**
     * There are no stored preferences on this screen, so the base class hook has nothing to load.
     */
    @Override protected void loadSettings() {}

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_about);
        // Binding must follow setContentView because the views it looks up exist only after
        // inflation, and afterViews must follow binding because it uses mVersionName.
        ButterKnife.bind(this);
        afterViews();
    }

    @OnClick(R.id.privacy_policy) void privacyPolicyClicked () {
        BrowserUtils.openInBrowser(this, "https://company.example/privacy");
    }

    @OnClick(R.id.terms_of_service) void termsOfServiceClicked () {
        BrowserUtils.openInBrowser(this, "https://company.example/terms-of-service");
    }
}
