// Stand-in for Google Play Billing (the served library answers BILLING_UNAVAILABLE here): a consumed purchase.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
