// Stand-in for Google Play Billing (the served library answers BILLING_UNAVAILABLE here): how a flow ended.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
