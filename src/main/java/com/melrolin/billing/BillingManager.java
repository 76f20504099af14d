package com.melrolin.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Handles all the interactions with Play Store (via Billing library), maintain connection to
 * it through BillingClient and cache temporary states/data if needed
 */
public class BillingManager implements PurchasesUpdatedListener {
    public static final String TAG = "BillingManager";

    /**
     * The code stays -1 until the first setup attempt finishes.
     */
    public static final int BILLING_MANAGER_NOT_INITIALIZED  = -1;
    private int m_billingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;


    public interface BillingListener {
        void onBillingClientSetupFinished();
        void onPurchasesUpdated(List<? extends Purchase> purchases, boolean isPurchase);
        void onConsumeFinished(String token, int result);
        void onErrorDuringPurchase(int errorCode);
        void onNetworkErrorDuringPurchase();
    }


    private boolean m_isServiceConnected;

    private final BillingListener m_billingUpdatesListener;

    private BillingClient m_billingClient;

    private final List<Purchase> m_purchases = new ArrayList<>();
    // tracking a set of tokens of SKUs we need to consume to avoid multiple attempts
    private Set<String> m_tokensToBeConsumed;


    private Set<ProductDetails> productDetailsList = new HashSet<>();

    private final String licenseKey;


    public BillingManager(Context ctx, final String licenseKey, final BillingListener billingUpdatesListener) {
        this.licenseKey = licenseKey;
        log("Creating Billing client.");
        m_billingUpdatesListener = billingUpdatesListener;

        m_billingClient = BillingClient.newBuilder(ctx)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        log("Starting setup.");
        startConnection();
    }

    /**
     * Start setup. This is asynchronous and the specified listener will be called
     * once setup completes.
     * It also starts to report all the new purchases through onPurchasesUpdated() callback.
     */
    public void startConnection() {
        startServiceConnection(() -> {
            // Notifying the listener that billing client is ready
            m_billingUpdatesListener.onBillingClientSetupFinished();
            // IAB is fully set up. Now, let's get an inventory of stuff we own.
            log("Setup successful. Querying inventory.");
            queryPurchases();
        });
    }

    /**
     * One of BillingClient.ConnectionState; CLOSED once the manager was destroyed.
     */
    public int getConnectionState() {
        return m_billingClient != null ? m_billingClient.getConnectionState() : BillingClient.ConnectionState.CLOSED;
    }

    private void log(final String message) {
    }


    /**
     * When disconnected, the request runs only after a reconnect succeeds. If setup fails, the
     * request is dropped without any callback.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (m_isServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startServiceConnection(runnable);
        }
    }

    /**
     * Handle a callback that purchases were updated from the Billing library
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        int responseCode = result.getResponseCode();
        if (responseCode == BillingResponseCode.OK && purchases != null) {
            onPurchasesSuccessfullyUpdated(purchases, true);
        } else if (responseCode == BillingResponseCode.USER_CANCELED) {
            log("onPurchasesUpdated() - user cancelled the purchase flow - skipping");
        } else {
            log("onPurchasesUpdated() got unknown resultCode: " + responseCode);
            // SERVICE_UNAVAILABLE goes to the network callback, and every other non-OK code goes
            // to the error callback. A user cancel notifies no one.
            if (responseCode != BillingResponseCode.SERVICE_UNAVAILABLE) {
                m_billingUpdatesListener.onErrorDuringPurchase(responseCode);
            } else {
                m_billingUpdatesListener.onNetworkErrorDuringPurchase();
            }
        }

    }

    public int getBillingClientResponseCode() {
        return m_billingClientResponseCode;
    }

    /**
     * m_purchases is not cleared here. After a purchase flow the listener gets every purchase
     * gathered since the last query, with isPurchase true. After a query the list is cleared first
     * and isPurchase is false.
     */
    private void onPurchasesSuccessfullyUpdated(List<Purchase> purchases, boolean isPurchase) {
        for (Purchase purchase : purchases) {
            handlePurchase(purchase);
        }
        m_billingUpdatesListener.onPurchasesUpdated(m_purchases, isPurchase);
    }

    /**
     * Handles the purchase
     * <p>Note: for each purchase, we check if signature is valid on the client.
     * See {@link Security#verifyPurchase(String, String, String)}
     * </p>
     */
    private void handlePurchase(Purchase purchase)  {
        // A purchase with a bad signature is neither acknowledged nor added to m_purchases.
        if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
            log("Got a purchase: " + purchase + "; but signature is bad. Skipping...");
            return;
        }

        // Acknowledgement is asynchronous. The purchase is added below before it completes, and
        // the outcome is only logged.
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                                         .setPurchaseToken(purchase.getPurchaseToken())
                                         .build();
            m_billingClient.acknowledgePurchase(acknowledgePurchaseParams, result -> {
                String message = "Purchase acknowledged " + purchase;
                log(message);
            });
        }

        log("Got a verified purchase: " + purchase);

        m_purchases.add(purchase);
    }

    /**
     * Start a purchase flow
     */
    public void launchPurchaseFlow(final Activity activity, final String productId) {
        // Only details cached by queryProductDetails are searched. Without a prior query the flow
        // returns silently.
        ProductDetails productDetails = findByProductId(productId);
        if (productDetails == null) {
            return;
        }
        executeServiceRequest(() -> {
            BillingFlowParams.ProductDetailsParams.Builder productParams =
                    BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails);
            // A subscription is bought through one of its offers; the first is the base plan offer.
            List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
            if (offers != null && !offers.isEmpty()) {
                productParams.setOfferToken(offers.get(0).getOfferToken());
            }
            BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(productParams.build())).build();

            m_billingClient.launchBillingFlow(activity, purchaseParams);
        });
    }

    /**
     * Clear the resources
     */
    public void destroy() {
        log("Destroying the manager.");

        // The client is released and nulled only when it is ready. Otherwise it stays set and
        // requests may still reach it.
        if (m_billingClient != null && m_billingClient.isReady()) {
            m_billingClient.endConnection();
            m_billingClient = null;
        }
    }

    public void queryProductDetails(String productType, final List<String> productIds, final ProductDetailsResponseListener listener) {
        if (m_billingClient == null) {
            return;
        }

        executeServiceRequest(() -> {
            if (m_billingClient == null) {
                return;
            }

            List<QueryProductDetailsParams.Product> products = new ArrayList<>();
            for (String productId : productIds) {
                products.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId).setProductType(productType).build());
            }
            QueryProductDetailsParams.Builder params = QueryProductDetailsParams.newBuilder()
                    .setProductList(products);
            m_billingClient.queryProductDetailsAsync(params.build(),
                    (result, productDetailsList) -> {
                        if (productDetailsList != null) {
                            // Details accumulate across queries and are never removed. Duplicates
                            // are merged only as far as ProductDetails equality allows.
                            this.productDetailsList.addAll(productDetailsList);
                        }
                        listener.onProductDetailsResponse(result, productDetailsList);
                    });
        });
    }

    private ProductDetails findByProductId(final String productId) {
        if (productDetailsList == null || productDetailsList.isEmpty()) {
            return null;
        }

        for (ProductDetails sd : productDetailsList) {
            if (sd.getProductId().equals(productId)) {
                return sd;
            }
        }

        return null;
    }

    /**
     * Query purchases once the billing client has been set up successfully
     */
    public void queryPurchasesIfInitialized() {
        // Purchases are queried only once a setup has finished with OK.
        if (getBillingClientResponseCode() == BillingResponseCode.OK) {
            queryPurchases();
        }
    }


    private void queryPurchases() {
        executeServiceRequest(() -> {
            if (m_billingClient != null) {
                long time = System.currentTimeMillis();
                m_billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP).build(), (purchasesResult, inAppPurchases) -> {
                    log("Querying purchases elapsed time: " + (System.currentTimeMillis() - time) + "ms");
                    if (purchasesResult.getResponseCode() != BillingResponseCode.OK) {
                        log("queryPurchases() got an error response code: " + purchasesResult.getResponseCode());
                    }
                    List<Purchase> purchasesList = new ArrayList<>(inAppPurchases);

                    // Querying Subscriptions if it's supported
                    if (m_billingClient != null && areSubscriptionsSupported()) {
                        m_billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                                .setProductType(BillingClient.ProductType.SUBS).build(), (subscriptionResult, subscriptions) -> {
                            log("Querying purchases and subscriptions elapsed time: " + (System.currentTimeMillis() - time) + "ms");
                            log("Querying subscriptions result code: " + subscriptionResult.getResponseCode()
                                    + " res: " + subscriptions.size());

                            // If the in-app query failed, onQueryPurchasesFinished discards
                            // everything, including subscriptions.
                            if (subscriptionResult.getResponseCode() == BillingResponseCode.OK) {
                                purchasesList.addAll(subscriptions);
                            } else {
                                log("Got an error response trying to query subscription purchases");
                            }
                            onQueryPurchasesFinished(purchasesResult, purchasesList);
                        });
                    } else {
                        log("Skipped subscription purchases query since they are not supported");
                        onQueryPurchasesFinished(purchasesResult, purchasesList);
                    }
                });
            }
        });
    }

    public boolean areSubscriptionsSupported() {
        BillingResult billingResult =
                m_billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        int responseCode = billingResult.getResponseCode();
        if (responseCode != BillingResponseCode.OK) {
            log("areSubscriptionsSupported() got an error response: " + responseCode);
        }
        return responseCode == BillingResponseCode.OK;
    }

    private void onQueryPurchasesFinished(BillingResult result, List<Purchase> purchasesList) {
        // Have we been disposed of in the meantime? If so, or bad result code, then quit
        if (m_billingClient == null || result.getResponseCode() != BillingResponseCode.OK) {
            log("Billing client was null or result code (" + result.getResponseCode() + ") was bad - quitting");
            return;
        }

        log("Query inventory was successful.");

        // Update the UI and purchases inventory with new list of purchases
        m_purchases.clear();
        onPurchasesSuccessfullyUpdated(purchasesList, false);
    }


    /**
     * Consume the purchase with the given token, unless it is already scheduled for consumption.
     *
     * @param token the purchase token which is to be consumed
     */
    public void consumeAsync(final String token) {
        // If we've already scheduled to consume this token - no action is needed (this could happen
        // if you received the token when querying purchases inside {@link #queryPurchases()} and
        // later from {@link #onPurchasesUpdated()}
        if (m_tokensToBeConsumed == null) {
            m_tokensToBeConsumed = new HashSet<>();
        } else if (m_tokensToBeConsumed.contains(token)) {
            log("Token was already scheduled to be consumed - skipping...");
            return;
        }

        m_tokensToBeConsumed.add(token);

        final ConsumeResponseListener onConsumeResponse = (result, consumeToken) -> {
            int responseCode = result.getResponseCode();
            log("onConsumeResponse() " + String.valueOf(responseCode));
            // Reports the token that was requested, not the one the library passes back.
            m_billingUpdatesListener.onConsumeFinished(token, responseCode);
        };

        // Creating a runnable from the request to use it inside our connection retry policy below
        Runnable consumeRequest = () -> {
            if (m_billingClient == null) {
                return;
            }

            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(token)
                            .build();

            m_billingClient.consumeAsync(consumeParams, onConsumeResponse);
        };

        executeServiceRequest(consumeRequest);
    }

    /**
     * The response code is stored after executeOnSuccess runs. Code inside that runnable still
     * sees the previous value, which is -1 on first setup. A failed setup stores its code but
     * never runs the runnable.
     */
    private void startServiceConnection(final Runnable executeOnSuccess) {
        if (m_billingClient == null) {
            return;
        }

        m_billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int billingResponseCode = billingResult.getResponseCode();
                log("Setup finished. Response code: " + billingResponseCode);
                if (billingResponseCode == BillingResponseCode.OK) {
                    // The flag is set before the runnable runs so that requests made inside it
                    // execute directly instead of reconnecting.
                    m_isServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
                m_billingClientResponseCode = billingResponseCode;
            }
            @Override
            public void onBillingServiceDisconnected() {
                // The next request reconnects before it runs.
                m_isServiceConnected = false;
            }
        });
    }

    /**
     * Verifies that the purchase was signed correctly for this developer's public key.
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        try {
            return Security.verifyPurchase(licenseKey, signedData, signature);
        } catch (IOException e2) {
            log("Got an exception trying to validate a purchase: " + e2);
            return false;
        }
    }

    private static Intent getBindServiceIntent() {
        final Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        return intent;
    }

    /**
     * Returns true when at least one service in the Play Store package answers the bind intent.
     */
    public static boolean isIabServiceAvailable(final Context context) {
        final PackageManager packageManager = context.getPackageManager();
        final List<ResolveInfo> services = packageManager.queryIntentServices(getBindServiceIntent(), 0);
        return services.size() > 0;
    }
}
