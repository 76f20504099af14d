/*
 * Wraps a BillingManager for subscriptions and relays its results to caller callbacks on the main
 * thread. The constructor creates the manager with this object as listener. Once setup finishes,
 * it queries details for every subscription ID in BillingConstants, passes them on, and caches the
 * yearly and monthly price text in PrefUtils. Each purchase update becomes a flat list of product
 * IDs. The list is saved as owned purchases and reported, and it can optionally be checked for
 * premium status changes before it reaches the marketing promo and analytics. onResume reconnects
 * a disconnected manager, and onDestroy releases the manager and the activity, after which
 * listener events are ignored.
 */
package com.melrolin.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.melrolin.analytics.AnalyticsHelper;
import com.melrolin.promo.MarketingPromoHelper;
import com.melrolin.settings.PrefUtils;
import com.melrolin.trumpet.TrumpetHelper;

import billing.ProductPriceFormatter;
import com.melrolin.billing.BillingManager.BillingListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import timber.log.Timber;


public class BillingProcessorHelper implements BillingListener {

    private static final String TAG = "BillingProcessorHelper";

    /**
     * False by default. When set, each purchase update also recomputes and stores premium status
     * through validateOwnedProducts.
     */
    private boolean mAutoValidateOwnedProducts;

    private final IBillingProcessorHelperCallbacks mBillingHelperCallbacks;
    private final BillingManager mBillingManager;

    /**
     * Set to null by onDestroy. Listener methods, caching and purchase launches check it, so that
     * work stops after destroy.
     */
    private Activity mActivity;

    /**
     * Created on the first post by runOnMainThread and then reused.
     */
    private Handler mMainThread = null;

    //region Interface implementation
    @Override
    public void onPurchasesUpdated(@NonNull List<? extends Purchase> purchases, boolean isNewPurchase) {
        // Updates that arrive after onDestroy, or while the activity is finishing, are dropped
        // entirely: no prefs are written and no callbacks fire.
        if (mBillingManager != null && mActivity != null && !mActivity.isFinishing()) {
            handlePurchaseUpdate(purchases, isNewPurchase);
        }
    }

    @Override
    public void onErrorDuringPurchase(int responseCode) {

    }

    @Override
    public void onNetworkErrorDuringPurchase() {

    }

    public void onConsumeFinished(String token, int result) {
    }

    @Override
    public void onBillingClientSetupFinished() {
        if (mBillingManager != null && mActivity != null && !mActivity.isFinishing()) {
            // Requests every subscription ID as the SUBS product type, and handleQueryResponse
            // handles the answer.
            mBillingManager.queryProductDetails(BillingClient.ProductType.SUBS, BillingConstants.getAllSubscriptionIds(),
                    (billingResult, productDetails) -> handleQueryResponse(billingResult, productDetails));
        }
    }

    //endregion

    //region Interface
    public interface IBillingProcessorHelperCallbacks {
        void onOwnedPurchasesLoaded(@NonNull List<String> productIds, boolean isNewPurchase);

        void onProductDetailsLoaded(List<ProductDetails> productDetailsList);

        void onInAppPurchaseDetailLoaded(@NonNull ProductDetails productDetails);

        void onInAppPurchaseRestored();

        void onInAppPurchaseLost();
    }
    //endregion

    //region Constructor
    public BillingProcessorHelper(@NonNull Activity activity, @NonNull IBillingProcessorHelperCallbacks billingHelperCallbacks) {
        mActivity = activity;
        mBillingHelperCallbacks = billingHelperCallbacks;

        // Passes the application context rather than the activity. The activity stays only in
        // mActivity, which onDestroy releases.
        mBillingManager = new BillingManager(mActivity.getApplicationContext(), BillingConstants.LICENSE_KEY, this);
    }
    //endregion

    //region Public methods
    public void onDestroy() {
        if (mBillingManager != null) {
            mBillingManager.destroy();
        }
        if (mActivity != null) mActivity = null;
    }

    public void setAutoValidateOwnedProducts(boolean autoValidateOwnedProducts) {
        mAutoValidateOwnedProducts = autoValidateOwnedProducts;
    }
    //endregion

    //region Private methods

    // Handle a result from querying of purchases and report an updated list to the UI.
    private void handlePurchaseUpdate(@Nullable List<? extends Purchase> purchases, boolean isNewPurchase) {
        // One purchase can carry several product IDs, so each one's products are flattened into a
        // single list. Duplicates stay in the list but collapse in the saved set.
        List<String> skuList = new ArrayList<>();
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                skuList.addAll(purchase.getProducts());
            }
        }

        if (mActivity != null) {
            // An empty list is stored as null, not as an empty set.
            PrefUtils.setOwnedPurchases(mActivity, skuList.isEmpty() ? null : new HashSet<>(skuList));
        }

        // Report the owned products to the callbacks
        if (mBillingHelperCallbacks != null) {
            Timber.tag(TAG).d("onOwnedPurchasesLoaded");
            // Posting through the main looper runs the callback on the main thread, whatever
            // thread delivered the update.
            runOnMainThread(() -> mBillingHelperCallbacks.onOwnedPurchasesLoaded(skuList, isNewPurchase));
        }
        if (mAutoValidateOwnedProducts) {
            validateOwnedProducts(skuList);
        }

        // Tell the marketing promo which product was newly purchased
        if (isNewPurchase && purchases!=null && !purchases.isEmpty()) {
            // Only the first product of the first purchase is reported. For example, purchases A
            // with [x, y] and B with [z] report x.
            String productId = purchases.get(0).getProducts().get(0);
            MarketingPromoHelper.INSTANCE.productPurchased(productId);
        }

        AnalyticsHelper.updateUserProperties(mActivity);
    }

    private void handleQueryResponse(@NonNull BillingResult billingResult, @Nullable List<ProductDetails> productDetailsList) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            if (productDetailsList != null && mBillingHelperCallbacks != null) {
                // The whole list is posted first, then each item, so onProductDetailsLoaded runs
                // before the per-item callbacks. Caching is not posted and runs at once on the
                // current thread.
                runOnMainThread(() -> mBillingHelperCallbacks.onProductDetailsLoaded(productDetailsList));
                for (ProductDetails productDetails : productDetailsList) {
                    Timber.tag(TAG).d("onInAppPurchaseDetailLoaded");
                    runOnMainThread(() -> mBillingHelperCallbacks.onInAppPurchaseDetailLoaded(productDetails));

                    cacheProductDetails(productDetails);
                }
            }
        } else {
            // A non-OK response is only logged, and no callback is invoked.
            Timber.tag(TAG).d("Query product details finished with error: %s", responseCode);
        }
    }

    private void cacheProductDetails(@NonNull ProductDetails productDetails) {
        if (mActivity == null) return;

        Timber.tag(TAG).d("cacheProductDetails");

        Context context = mActivity.getApplicationContext();
        // Caches price text only for the yearly and monthly IDs. Discount, promo, trial and weekly
        // products are ignored.
        if (BillingConstants.getActiveYearlySubscriptionId().equals(productDetails.getProductId())) {
            PrefUtils.setPremiumSubscriptionYearlyPriceText(context, ProductPriceFormatter.formatPrice(productDetails));
        } else if (BillingConstants.getActiveMonthlySubscriptionId().equals(productDetails.getProductId())) {
            PrefUtils.setPremiumSubscriptionMonthlyPriceText(context, ProductPriceFormatter.formatPrice(productDetails));
        }
    }

    private void queryPurchases() {
        // Reconnects only when the state is DISCONNECTED. Any other state leaves the manager
        // untouched.
        if (mBillingManager != null && mBillingManager.getConnectionState() ==
                BillingClient.ConnectionState.DISCONNECTED) {
            mBillingManager.startConnection();
        }
    }

    public void purchaseSubscription(@NonNull String productId) {
        if (mBillingManager != null && mActivity != null) {
            // The purchase flow starts only when the reported state is above -1. Otherwise the
            // request is dropped without notice.
            if (mBillingManager.getConnectionState() > -1) {
                mBillingManager.launchPurchaseFlow(mActivity, productId);
            }
        }
    }

    public void onResume() {
        queryPurchases();
    }


    private void runOnMainThread(@NonNull Runnable runnable) {
        // The Handler is bound to the main looper, so every posted runnable runs there in the
        // order it was posted.
        if (mMainThread == null) {
            mMainThread = new Handler(Looper.getMainLooper());
        }
        mMainThread.post(runnable);
    }

    // Called when purchases are updated
    private void validateOwnedProducts(List<String> skus) {

        if (mActivity == null) return;

        Timber.tag(TAG).d("validateOwnedProducts");

        Context context = mActivity.getApplicationContext();

        // The stored flag is read before recomputing, so that transitions can be detected.
        boolean wasPremiumUser = PrefUtils.isPremiumUser(context);

        boolean isPremiumUser = false;
        // Any ID from getAllSubscriptionIds makes the user premium, including discount, promo,
        // trial and weekly IDs. For example, skus [melrolin_play_weekly] give true.
        for (String premiumSku : BillingConstants.getAllSubscriptionIds()) {
            if (skus.contains(premiumSku)) {
                isPremiumUser = true;
                break;
            }
        }

        // Notified on every call, whether or not the status changed.
        MarketingPromoHelper.INSTANCE.premiumStatusChanged(isPremiumUser);

        // detect newly active subscriptions
        if (isPremiumUser) {
            // Only a false to true transition stores the flag, notifies TrumpetHelper and fires
            // onInAppPurchaseRestored. A user who was already premium triggers nothing further.
            if (!wasPremiumUser) {
                PrefUtils.setIsPremiumUser(context, true);
                TrumpetHelper.premiumStatusChanged(context);

                if (mBillingHelperCallbacks != null) {
                    runOnMainThread(mBillingHelperCallbacks::onInAppPurchaseRestored);
                }
            }
        } else {
            // detect subscriptions that are no longer active
            if (wasPremiumUser) {
                PrefUtils.setIsPremiumUser(context, false);
                TrumpetHelper.premiumStatusChanged(context);

                if (mBillingHelperCallbacks != null) {
                    runOnMainThread(mBillingHelperCallbacks::onInAppPurchaseLost);
                }
            }
        }
    }

    //endregion
}
