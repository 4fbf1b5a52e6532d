/*
 * Stand-in for the Play Billing library (com.android.billingclient), which no reachable registry
 * serves: only the members that BillingManager calls. See BillingClient for what it answers.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
