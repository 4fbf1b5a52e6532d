/*
 * Stand-in for the Play Billing library (com.android.billingclient), which no reachable registry
 * serves: only the members that BillingManager calls. There is no store behind it: setup answers
 * OK, SKU details come from its own small catalogue, it holds no purchases, and every billing flow
 * answers unpaid (USER_CANCELED, no purchase). Acknowledged and consumed tokens are kept.
 */
package com.android.billingclient.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BillingClient {
    private static final Map<String, String[]> CATALOGUE = Map.of(
            "hmutyb00001", new String[] { "$1.99", "Full Version", "All levels, 11 custom bosses and no ads" });

    private final PurchasesUpdatedListener listener;
    private final List<Purchase> purchases = new ArrayList<>();
    final Set<String> acknowledgedTokens = new HashSet<>();
    final Set<String> consumedTokens = new HashSet<>();
    private boolean connected = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Connects and calls the listener synchronously, before startConnection returns; Play Billing
     * reports setup later through the listener.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        connected = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "Connected to the billing stand-in"));
    }

    public void endConnection() {
        connected = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        if (!connected) {
            responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected"), null);
            return;
        }
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            String[] entry = CATALOGUE.get(sku);
            if (entry != null) {
                details.add(new SkuDetails(sku, entry[0], entry[1], entry[2]));
            }
        }
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!connected) {
            return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected"), null);
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, "No purchases"), new ArrayList<>(purchases));
    }

    /**
     * Ignores the activity and params and calls the listener at once; Play Billing instead shows
     * its purchase screen and reports the user's actual result.
     */
    public BillingResult launchBillingFlow(android.app.Activity activity, BillingFlowParams params) {
        BillingResult result = new BillingResult(BillingResponseCode.USER_CANCELED, "Payment is not available: billing stand-in");
        listener.onPurchasesUpdated(result, null);
        return result;
    }

    /**
     * Records any token and answers OK without checking it, whereas Play Billing sends the
     * acknowledgement to the store and can report failure.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        acknowledgedTokens.add(params.purchaseToken);
        responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK, ""));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        consumedTokens.add(params.purchaseToken);
        responseListener.onConsumeResponse(new BillingResult(BillingResponseCode.OK, ""), params.purchaseToken);
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
