// Stand-in for Google Play Billing (the served library answers BILLING_UNAVAILABLE here): an acknowledged purchase.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
