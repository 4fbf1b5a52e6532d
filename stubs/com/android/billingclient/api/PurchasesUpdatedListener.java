/*
 * Stand-in for the Play Billing library (com.android.billingclient), which no reachable registry
 * serves: only the members that BillingManager calls. See BillingClient for what it answers.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
