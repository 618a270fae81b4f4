// Stand-in for Google Play Billing (the served library answers BILLING_UNAVAILABLE here): the account's purchases.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
