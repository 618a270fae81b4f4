// Stand-in for Google Play Billing (the served library answers BILLING_UNAVAILABLE here): the connection's answers.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
