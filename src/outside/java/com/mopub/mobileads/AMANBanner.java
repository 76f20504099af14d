/*
 * Adapts a banner AdLayout from the imported ads SDK to the BaseAd contract. load configures the
 * SDK from the request extras, builds one AdLayout sized from the requested dimensions, applies
 * targeting and pixel layout params, then starts the request. The SDK reports back through the
 * AdListener methods, which log events and forward results to mLoadListener or
 * mInteractionListener, translating SDK error codes on failure. onInvalidate destroys the layout
 * so that a later load builds a fresh one.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.amazonaman.device.ads.Ad;
import com.amazonaman.device.ads.AdError;
import com.amazonaman.device.ads.AdLayout;
import com.amazonaman.device.ads.AdListener;
import com.amazonaman.device.ads.AdProperties;
import com.amazonaman.device.ads.AdSize;
import com.amazonaman.device.ads.AdTargetingOptions;
import com.torverel.ivorysdk.core.PlatformHelper;
import com.mopub.common.LifecycleListener;
import com.mopub.common.logging.MoPubLog;

import java.util.Map;

public class AMANBanner extends BaseAd implements AdListener {
    private static final String TAG = "AMANBanner";
    private AdLayout adLayout;

    @Override
    protected boolean checkAndInitializeSdk(Activity activity, AdData adData) throws Exception {
        // Reports no initialization here; SDK configuration happens in load through
        // AMANAdapterConfiguration.InitializeAMAN instead.
        return false;
    }

    private AdSize getAdSize(AdData adData) {
        // A missing width or height stays 0, so a request with no height skips the medium
        // rectangle and, on a phone, ends up at 320x50.
        int width = 0;
        int height = 0;
        if (adData.getAdWidth() != null) {
            width = adData.getAdWidth();
        }
        if (adData.getAdHeight() != null) {
            height = adData.getAdHeight();
        }

        // Finds the closest supported size to the ad request.
        if (height >= 250) {
            //Medium rectangle
            return AdSize.SIZE_300x250;
        }
        // The device type is compared to the ordinal of Tablet. Traced on a tablet: height 90 and
        // width 728 gives 728x90 unless the manufacturer equals the checked string; height 90 with
        // width 700 gives 600x90; height 60 gives 1024x50.
        if (PlatformHelper.Instance.GetDeviceType() == PlatformHelper.DeviceType.Tablet.ordinal()) {
            //Leaderboard
            if (height >= 90) {
                //Full leaderboard
                if (!Build.MANUFACTURER.equals("Amazon") && width >= 728) {
                    return AdSize.SIZE_728x90;
                } else {
                    return AdSize.SIZE_600x90;
                }
            }
            return AdSize.SIZE_1024x50;
        } else {
            //Banner
            return AdSize.SIZE_320x50;
        }
    }

    private MoPubErrorCode toMoPubErrorCode(AdError errorCode) {
        // Both REQUEST_ERROR and INTERNAL_ERROR map to ADAPTER_CONFIGURATION_ERROR, and any code
        // not listed maps to UNSPECIFIED.
        switch (errorCode.getCode()) {
            case NETWORK_ERROR:  return MoPubErrorCode.NO_CONNECTION;
            case REQUEST_ERROR: return MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR;
            case NO_FILL: return MoPubErrorCode.NETWORK_NO_FILL;
            case INTERNAL_ERROR:  return MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR;
            case NETWORK_TIMEOUT: return MoPubErrorCode.NETWORK_TIMEOUT;
            default: return MoPubErrorCode.UNSPECIFIED;
        }
    }

    @Override
    protected String getAdNetworkId() {
        // This null network id is what every MoPubLog call in this class passes.
        return null;
    }

    @Override
    protected void onInvalidate() {
        // The null check makes repeated invalidation harmless, and clearing the field lets the
        // next load create a new layout.
        if (adLayout != null) {
            adLayout.destroy();
            adLayout = null;
        }
    }

    @Override
    protected void load(Context context, AdData adData) throws Exception {
        // The extras are used with no null check, so load expects a non-null map.
        Map<String, String> map = adData.getExtras();
        AMANAdapterConfiguration.InitializeAMAN(map);
        // The layout and its ad size are fixed on the first load; later loads reuse them, whatever
        // size they request, until onInvalidate clears the layout.
        if (adLayout == null) {
            adLayout = new AdLayout(context, getAdSize(adData));
            adLayout.setListener(this);
        }
        AdTargetingOptions targetingOptions = new AdTargetingOptions();
        // The mere presence of the enableTesting key, whatever its value, turns off both
        // geolocation and the floor price. The floor must be a whole number: "12" is applied,
        // "1.5" is not.
        if (!map.containsKey("enableTesting")) {
            targetingOptions.enableGeoLocation(true);
            String floor = map.get("floor");
            if (floor != null) {
                try {
                    targetingOptions.setFloorPrice(Long.parseLong(floor));
                } catch (NumberFormatException ignored) {
                    // an unparsable floor leaves the floor price unset
                }
            }
        }
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        // Multiplies the layout's ad size by the display density and rounds, e.g. 320 x 50 at
        // density 2.0 gives 640 x 100.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Math.round(adLayout.getAdSize().getWidth() * metrics.density), Math.round(adLayout.getAdSize().getHeight() * metrics.density));
        adLayout.setLayoutParams(params);
        adLayout.loadAd(targetingOptions);
    }

    @Override
    protected LifecycleListener getLifecycleListener() {
        return null;
    }

    @Override
    protected View getAdView() {
        return adLayout;
    }

    @Override
    public void onAdLoaded(Ad ad, AdProperties adProperties) {
        // A completed load logs load success, show attempted and show success together before
        // notifying the load listener.
        MoPubLog.log(getAdNetworkId(), MoPubLog.AdapterLogEvent.LOAD_SUCCESS, TAG);
        MoPubLog.log(getAdNetworkId(), MoPubLog.AdapterLogEvent.SHOW_ATTEMPTED, TAG);
        MoPubLog.log(getAdNetworkId(), MoPubLog.AdapterLogEvent.SHOW_SUCCESS, TAG);

        if (mLoadListener != null )
            mLoadListener.onAdLoaded();
    }

    @Override
    public void onAdFailedToLoad(Ad ad, AdError adError) {
        MoPubLog.log(getAdNetworkId(), MoPubLog.AdapterLogEvent.LOAD_FAILED, TAG, adError.getCode(), adError.getMessage());

        if (mLoadListener != null )
            mLoadListener.onAdLoadFailed(toMoPubErrorCode(adError));
    }

    @Override
    public void onAdExpanded(Ad ad) {
        MoPubLog.log(getAdNetworkId(), MoPubLog.AdapterLogEvent.WILL_APPEAR, TAG);
        MoPubLog.log(getAdNetworkId(), MoPubLog.AdapterLogEvent.DID_APPEAR, TAG);

        // Expansion and collapse are forwarded only while an interaction listener is set; the log
        // events are written either way.
        if (mInteractionListener != null) {
            mInteractionListener.onAdExpanded();
        }
    }

    @Override
    public void onAdCollapsed(Ad ad) {
        MoPubLog.log(getAdNetworkId(), MoPubLog.AdapterLogEvent.WILL_DISAPPEAR, TAG);
        MoPubLog.log(getAdNetworkId(), MoPubLog.AdapterLogEvent.DID_DISAPPEAR, TAG);

        if (mInteractionListener != null) {
            mInteractionListener.onAdCollapsed();
        }
    }

    @Override
    public void onAdDismissed(Ad ad) {

    }
}
