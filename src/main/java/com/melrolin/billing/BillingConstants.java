/*
 * Holds the Play subscription product IDs and hands them out as lists for product queries and
 * premium checks. getAllSubscriptionIds takes the three discount IDs from
 * getDiscountSubscriptionIds, so both lists share one source.
 */
package com.melrolin.billing;

import java.util.ArrayList;
import java.util.List;

public class BillingConstants {

    private static final String SUBSCRIPTION_ANNUAL_TRIAL = "melrolin_play_annual_trial";
    private static final String SUBSCRIPTION_ANNUAL_OFFER = "melrolin_play_annual_offer";
    private static final String SUBSCRIPTION_WEEKLY = "melrolin_play_weekly";

    private static final String MARKETING_PROMO_ANNUAL_75 = "marketing_promo_annual_75";
    private static final String MARKETING_PROMO_ANNUAL_60 = "marketing_promo_annual_60";

    private static final String SUBSCRIPTION_ID_PREMIUM_YEARLY = "melrolin_play_annual";
    private static final String SUBSCRIPTION_ID_PREMIUM_MONTHLY = "melrolin_play_monthly";
    public static final String LICENSE_KEY = "YOUR_PLAY_LICENSE_KEY";

    /**
     * Returns the monthly ID. BillingProcessorHelper matches it against loaded product details to
     * decide which price text to cache.
     */
    public static String getActiveMonthlySubscriptionId() {
        return SUBSCRIPTION_ID_PREMIUM_MONTHLY;
    }

    public static String getActiveYearlySubscriptionId() {
        return SUBSCRIPTION_ID_PREMIUM_YEARLY;
    }

    private static final String SUBSCRIPTION_ID_DISCOUNT_1 = "melrolin_play_discount_1";
    private static final String SUBSCRIPTION_ID_DISCOUNT_2 = "melrolin_play_discount_2";
    private static final String SUBSCRIPTION_ID_DISCOUNT_3 = "melrolin_play_discount_3";

    /**
     * Builds a new mutable list on each call, in this order: yearly, monthly, the three discount
     * IDs, the two promo IDs, offer, trial and weekly, 10 entries in all. Callers can change the
     * result without affecting later calls. Any ID in this list counts as premium in
     * BillingProcessorHelper.validateOwnedProducts.
     */
    public static List<String> getAllSubscriptionIds() {
        List<String> liAllSubs = new ArrayList<>();
        liAllSubs.add(BillingConstants.SUBSCRIPTION_ID_PREMIUM_YEARLY);
        liAllSubs.add(BillingConstants.SUBSCRIPTION_ID_PREMIUM_MONTHLY);
        liAllSubs.addAll(getDiscountSubscriptionIds());
        liAllSubs.add(MARKETING_PROMO_ANNUAL_60);
        liAllSubs.add(MARKETING_PROMO_ANNUAL_75);
        liAllSubs.add(SUBSCRIPTION_ANNUAL_OFFER);
        liAllSubs.add(SUBSCRIPTION_ANNUAL_TRIAL);
        liAllSubs.add(SUBSCRIPTION_WEEKLY);
        return liAllSubs;
    }

    /**
     * Returns a new list of the three discount IDs on each call, and getAllSubscriptionIds embeds
     * this list.
     */
    public static List<String> getDiscountSubscriptionIds() {
        List<String> liDiscountSubs = new ArrayList<>();
        liDiscountSubs.add(SUBSCRIPTION_ID_DISCOUNT_1);
        liDiscountSubs.add(SUBSCRIPTION_ID_DISCOUNT_2);
        liDiscountSubs.add(SUBSCRIPTION_ID_DISCOUNT_3);
        return liDiscountSubs;
    }



}
