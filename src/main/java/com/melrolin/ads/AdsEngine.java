/*
 * Wraps the ad SDK's banner, medium-rectangle (mrec) and interstitial slots behind static helpers,
 * and runs a one-shot prestitial, a full-screen interstitial shown at most once per process.
 * initialize registers one-time SDK listeners, and onRemoteConfigLoaded repeats the same two
 * steps: first ask the SDK to load the prestitial, then show it once it is loaded. The static
 * prestitialDisplayed flag is shared by both paths. Ads are allowed only for users who are not
 * premium members.
 */
package com.melrolin.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torverel.ivorysdk.core.Ivory_Java;
import com.melrolin.App;
import com.melrolin.config.RemoteConfig;
import com.melrolin.premium.MembershipUtils;
import com.melrolin.utils.AdSoundAdjuster;

import logging.AppLogger;

public class AdsEngine {
	private static final String TAG = "AdsEngine";

	private static final String BANNER_ID = "banner";
	private static final String MREC_ID = "mrec";
	private static final String INTERSTITIAL_ID = "interstitial";

	/**
	 * Set just before the prestitial is shown and never cleared, so after the first display both
	 * the load path and the show path stop for the life of the process.
	 */
	private static boolean prestitialDisplayed;

	public static boolean canShowAds(@NonNull Context context) {
		return !isAdFree(context);
	}

	public static void disableAds() {
		AppLogger.tag(TAG).info("disableAds");
		// SDK failures are logged and swallowed, so callers never see an exception from this.
		try {
			Ivory_Java.Instance.Ads.Disable();
		} catch (Exception e) {
			AppLogger.tag(TAG).error(e, "IvoryError");
		}
	}

	@Nullable
	public static View getBannerView() {
		return Ivory_Java.Instance.Ads.GetBannerView(BANNER_ID);
	}

	public static void hideMrec() {
		Ivory_Java.Instance.Ads.HideBanner(MREC_ID);
	}

	public static void initialize() {
		// Each listener fires only once. Both events can arrive before remote config is loaded, in
		// which case the remote-config checks can fail; onRemoteConfigLoaded then runs both steps
		// again.
		Ivory_Java.Instance.Events.AddOneTimeListener(Ivory_Java.SystemEvents.ADS_INTERSTITIAL_Loaded, (type, data) -> checkForPrestitial());
		Ivory_Java.Instance.Events.AddOneTimeListener(Ivory_Java.SystemEvents.ADS_Initialized, (type, data) -> maybeLoadPrestitial());
	}

	/**
	 * Ad-free status comes only from premium membership, and canShowAds is simply its negation.
	 */
	public static boolean isAdFree(@NonNull Context context) {
		boolean premiumMember = MembershipUtils.isPremiumMember(context);
		return premiumMember;
	}

	private static void checkForPrestitial() {
		Context context = App.getInstance().getApplicationContext();
		// Shows only when every condition holds: ads are allowed, nothing has been shown yet,
		// remote config is ready with the prestitial enabled, and the interstitial slot already
		// holds a loaded ad. If any condition is false, the flag stays unset so a later call can
		// still show it.
		if (canShowAds(context) && !prestitialDisplayed) {
			final RemoteConfig remoteConfig = RemoteConfig.INSTANCE;
			if (remoteConfig.isReady() && remoteConfig.isPrestitialEnabled() && Ivory_Java.Instance.Ads.IsInterstitialLoaded(INTERSTITIAL_ID)) {
				// The flag is set before the show request, so another loaded event or a
				// remote-config callback cannot show the prestitial a second time.
				prestitialDisplayed = true;

				// Mute while the prestitial is shown, restore once it is done
				AdSoundAdjuster.getInstance(context).setMuted();
				Ivory_Java.Instance.Events.Emit("show_prestitial", (type, data) -> AdSoundAdjuster.getInstance(context).restoreSettings());
			}
		}
	}

	public static void loadMrecBanner(@Nullable MrecLoadListener listener) {
		try {
			// An mrec view the SDK already holds is delivered at once on the calling thread;
			// otherwise the method waits for a banner load event.
			final View bannerView = getBannerView(MREC_ID);
			if (bannerView != null) {
				if (listener != null) {
					AppLogger.info("banner loaded");
					listener.mrecLoaded(bannerView);
				}

			} else {
				// The listener is registered before the load request below, so a load that
				// completes quickly is not missed. A matching event with no view available reports
				// failure. Events whose data does not contain the mrec id return false and deliver
				// nothing.
				Ivory_Java.Instance.Events.SystemAddRemovableListener(Ivory_Java.SystemEvents.ADS_BANNER_Loaded, (type, data) -> {
					AppLogger.info("callback: " + type + ", " + data);
					if (data.contains(MREC_ID)) {
						if (listener != null) {
							@Nullable View loadedBannerView = getBannerView(MREC_ID);
							if (loadedBannerView != null) {
								AppLogger.info("callback: mrec banner loaded");
								listener.mrecLoaded(loadedBannerView);
							} else {
								AppLogger.info("callback: no mrec ad banner");
								listener.mrecLoadFailed();
							}
						}
						return true;
					}
					return false;
				});
				Ivory_Java.Instance.Events.Emit("load_mrec");
			}

		} catch (Exception e) {
			AppLogger.tag(TAG).error(e, "IvoryError");
		}
	}

	private static void maybeLoadPrestitial() {
		Context context = App.getInstance().getApplicationContext();
		// A load is requested only if no interstitial is loaded yet, so repeated calls do not
		// stack requests. Unlike checkForPrestitial, this does not check remote-config readiness.
		if (canShowAds(context) && !prestitialDisplayed && RemoteConfig.INSTANCE.isPrestitialEnabled() && !Ivory_Java.Instance.Ads.IsInterstitialLoaded(INTERSTITIAL_ID)) {
			Ivory_Java.Instance.Events.Emit("load_prestitial");
		}
	}

	public static void onBannerLoaded(@Nullable OnBannerLoadedListener listener) {
		Ivory_Java.Instance.Events.SystemAddRemovableListener(Ivory_Java.SystemEvents.ADS_BANNER_Loaded, (type, data) -> {
			if (data.contains(BANNER_ID)) {
				if (listener != null) {
					// Posted to the main thread so the listener can touch views, whatever thread
					// the SDK event arrives on.
					new Handler(Looper.getMainLooper()).post(listener::onBannerLoaded);
				}
				return true;
			}
			return false;
		});
	}

	/**
	 * Order matters: the load request goes first, then the show check. The check succeeds only if
	 * an interstitial has already loaded; otherwise the show is left to the interstitial-loaded
	 * listener from initialize, if that listener has not fired yet.
	 */
	public static void onRemoteConfigLoaded() {
		maybeLoadPrestitial();
		checkForPrestitial();
	}

	public static void showBanner() {
		Ivory_Java.Instance.Ads.ShowBanner(BANNER_ID);
	}

	public static void showMrec() {
		Ivory_Java.Instance.Ads.ShowBanner(MREC_ID);
	}

	/**
	 * Unlike the no-argument getBannerView, this overload logs SDK exceptions and returns null
	 * instead.
	 */
	public static View getBannerView(@NonNull String slot) {
		View view = null;
		try {
			view = Ivory_Java.Instance.Ads.GetBannerView(slot);

		} catch (Exception e) {
			AppLogger.tag(TAG).error(e, "IvoryError");
		}
		return view;
	}

	public interface MrecLoadListener {
		void mrecLoadFailed();

		void mrecLoaded(@NonNull View mrecView);
	}

	public interface OnBannerLoadedListener {
		void onBannerLoaded();
	}
}
