// Stand-in for the maker's Ivory SDK (com.torverel.ivorysdk, not served anywhere): only the members the app
// calls. No ad network, consent service or analytics backend is reached: ads never load (GetBannerView gives
// null, IsInterstitialLoaded false), events go to local listeners, analytics events and the user profile are
// kept in memory and logged, metrics count app launches in the app's SharedPreferences.
package com.torverel.ivorysdk.core;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Ivory_Java {
    private static final String TAG = "Ivory";

    public static final Ivory_Java Instance = new Ivory_Java();

    public enum PurchaseStatus {Free, Subscriber}

    public enum SubscriptionStatus {Subscriber, NonSubscriber}

    public interface L2void {
        void Invoke(String type, String data);
    }

    public interface L2bool {
        boolean Invoke(String type, String data);
    }

    public static final class SystemEvents {
        public static final String ADS_INTERSTITIAL_Loaded = "sys_ads_interstitial_loaded";
        public static final String ADS_Initialized = "sys_ads_initialized";
        public static final String ADS_BANNER_Loaded = "sys_ads_banner_loaded";
    }

    public static final class SystemMetrics {
        public static final String APPLICATION_LaunchCount = "application_launch_count";
    }

    public final AdsModule Ads = new AdsModule();
    public final EventsModule Events = new EventsModule();
    public final ConsentsModule Consents = new ConsentsModule();
    public final InAppMessagesModule InAppMessages = new InAppMessagesModule();
    public final MetricsModule Metrics = new MetricsModule();
    public final UserProfileModule UserProfile = new UserProfileModule();
    public final SurusModule SURUS = new SurusModule();

    private Context appContext;

    /** Called by the app's IvoryHelper on start; counts the launch for SystemMetrics.APPLICATION_LaunchCount. */
    public void Initialize(Context context) {
        appContext = context.getApplicationContext();
        SharedPreferences p = prefs();
        p.edit().putLong(SystemMetrics.APPLICATION_LaunchCount, p.getLong(SystemMetrics.APPLICATION_LaunchCount, 0) + 1).apply();
    }

    private SharedPreferences prefs() {
        return appContext.getSharedPreferences("ivory_metrics", Context.MODE_PRIVATE);
    }

    public static class AdsModule {
        private boolean disabled;

        public void Disable() {
            disabled = true;
        }

        /** No ad network here: no banner is ever loaded. */
        public View GetBannerView(String slot) {
            return null;
        }

        public void ShowBanner(String slot) {
            Log.d(TAG, "ShowBanner " + slot + (disabled ? " (ads disabled)" : " (no banner loaded)"));
        }

        public void HideBanner(String slot) {
            Log.d(TAG, "HideBanner " + slot);
        }

        public boolean IsInterstitialLoaded(String slot) {
            return false;
        }
    }

    public static class EventsModule {
        private final Map<String, List<L2void>> oneTime = new HashMap<>();
        private final Map<String, List<L2bool>> removable = new HashMap<>();

        public synchronized void AddOneTimeListener(String event, L2void listener) {
            oneTime.computeIfAbsent(event, k -> new ArrayList<>()).add(listener);
        }

        /** The listener stays until it returns true. */
        public synchronized void SystemAddRemovableListener(String event, L2bool listener) {
            removable.computeIfAbsent(event, k -> new ArrayList<>()).add(listener);
        }

        public void Emit(String event) {
            Emit(event, null);
        }

        /** Delivers the event to its listeners, then calls done (the event was handled). */
        public void Emit(String event, L2void done) {
            List<L2void> once;
            List<L2bool> keep;
            synchronized (this) {
                once = oneTime.remove(event);
                keep = removable.get(event) == null ? null : new ArrayList<>(removable.get(event));
            }
            if (once != null) for (L2void l : once) l.Invoke(event, "");
            if (keep != null) {
                for (L2bool l : keep) {
                    if (l.Invoke(event, "")) {
                        synchronized (this) {
                            List<L2bool> list = removable.get(event);
                            if (list != null) list.remove(l);
                        }
                    }
                }
            }
            if (done != null) done.Invoke(event, "");
        }
    }

    public static class ConsentsModule {
        /** No consent platform: the page gets a script that reports no consent given. */
        public String GetConsentJSForWebView() {
            return "window.ivoryConsent = {ads: false, analytics: false};";
        }
    }

    public interface L0void {
        void Invoke();
    }

    public interface L2promo {
        void Invoke(String promoId, String eventName);
    }

    public static class InAppMessagesModule {
        /** No message server: the queue is empty, so the process completes at once with no promo. */
        public void StartModuleProcess(SubscriptionStatus status, Object userData, L0void onQueueCompleted,
                                       L2promo onPromo, String config) {
            if (onQueueCompleted != null) onQueueCompleted.Invoke();
        }
    }

    public class MetricsModule {
        public Long GetValueLong(String metric) {
            if (appContext == null) return 0L;
            return prefs().getLong(metric, 0L);
        }
    }

    public static class UserProfileModule {
        private final Bundle profile = new Bundle();

        public void SetAppSubscriptionStatus(SubscriptionStatus status) {
            profile.putString("subscription_status", status.name());
        }

        public void SetUserEmail(String email) {
            profile.putString("email", email);
        }

        public void SetUserEmailConsent(boolean consent) {
            profile.putBoolean("email_consent", consent);
        }

        public void SetUserEmailSendConsent(boolean consent) {
            profile.putBoolean("email_send_consent", consent);
        }
    }

    public static class SurusModule {
        /** No profile server: the profile stays on the device. */
        public void RefreshUserInformation() {
            Log.d(TAG, "RefreshUserInformation: " + Instance.UserProfile.profile);
        }
    }

    public static class AnalyticsHelper {
        public static void LogEvent(String name) {
            Log.d(TAG, "event " + name);
        }

        public static void LogEvent(String name, Bundle params) {
            Log.d(TAG, "event " + name + " " + params);
        }

        public static void SetPurchaseStatusUserProperty(PurchaseStatus status) {
            Log.d(TAG, "purchase status " + status);
        }
    }

    public static class ConsentHelper {
        public static String GetPrivacyPolicyURL() {
            return "https://publisher.example/privacy-policy";
        }

        /** No consent platform with its own web view: the policy opens in the browser. */
        public static void ShowPrivacyPolicyWebView() {
            Context context = Instance.appContext;
            if (context == null) return;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(GetPrivacyPolicyURL())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, "no browser for the privacy policy");
            }
        }
    }
}
