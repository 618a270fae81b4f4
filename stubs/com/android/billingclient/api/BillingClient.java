// Stand-in for Google Play Billing (the served library answers BILLING_UNAVAILABLE here): the store and the
// user's account. It answers unpaid: the catalogue is empty and a flow ends cancelled, unless a
// test's own call gives it products or says how the next flow ends. It keeps the account's
// purchases for queries, consume and acknowledge.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {
    private static final Map<String, SkuDetails> catalogue = new HashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static int nextFlowEnd = BillingResponseCode.USER_CANCELED;

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** For tests only: the store sells this product. */
    public static void giveProduct(SkuDetails details) {
        catalogue.put(details.getSku(), details);
    }

    /** For tests only: the next flow ends with this code; OK buys the product. */
    public static void endNextFlowWith(int responseCode) {
        nextFlowEnd = responseCode;
    }

    /** For tests only: an empty store and account again. */
    public static void reset() {
        catalogue.clear();
        owned.clear();
        nextFlowEnd = BillingResponseCode.USER_CANCELED;
    }

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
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

        /**
         * build() never throws here and ignores enablePendingPurchases() and the Context, unlike
         * the library, which throws when no purchases listener was set or pending purchases were
         * not enabled.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Setup finishes at once, before this call returns, and always with OK;
     * onBillingServiceDisconnected is never called. The library instead binds to the Play service
     * asynchronously.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    /**
     * This call and the later purchase, acknowledge and consume queries answer before they return
     * and ignore isReady(). The library answers asynchronously and gives SERVICE_DISCONNECTED
     * before setup has finished.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skus) {
            SkuDetails details = catalogue.get(sku);
            if (details != null && details.getType().equals(params.type)) {
                found.add(details);
            }
        }
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found);
    }

    /** The flow opens at once; the user's answer comes a second later on the main thread. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        SkuDetails details = params.skuDetails;
        if (!catalogue.containsKey(details.getSku())) {
            return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "unknown product");
        }
        int end = ownedPurchase(details.getSku()) != null ? BillingResponseCode.ITEM_ALREADY_OWNED : nextFlowEnd;
        nextFlowEnd = BillingResponseCode.USER_CANCELED;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (end != BillingResponseCode.OK) {
                listener.onPurchasesUpdated(new BillingResult(end, "flow ended"), null);
                return;
            }
            try {
                JSONObject json = new JSONObject()
                        .put("orderId", "GPA." + UUID.randomUUID())
                        .put("packageName", activity.getPackageName())
                        .put("productId", details.getSku())
                        .put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", 0)
                        .put("purchaseToken", UUID.randomUUID().toString())
                        .put("obfuscatedAccountId", params.obfuscatedAccountId)
                        .put("obfuscatedProfileId", params.obfuscatedProfileId)
                        .put("acknowledged", false);
                if (SkuType.SUBS.equals(details.getType())) {
                    json.put("autoRenewing", true);
                }
                Purchase purchase = new Purchase(json.toString(), "");
                owned.add(purchase);
                List<Purchase> bought = new ArrayList<>();
                bought.add(purchase);
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), bought);
            } catch (JSONException e) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ERROR, e.getMessage()), null);
            }
        }, 1000);
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : owned) {
            if (purchase.getOriginalJson().contains("autoRenewing") == SkuType.SUBS.equals(skuType)) {
                found.add(purchase);
            }
        }
        responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), found);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        Purchase purchase = ownedToken(params.purchaseToken);
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        if (purchase != null) {
            try {
                JSONObject json = new JSONObject(purchase.getOriginalJson()).put("acknowledged", true);
                owned.set(owned.indexOf(purchase), new Purchase(json.toString(), ""));
                code = BillingResponseCode.OK;
            } catch (JSONException e) {
                code = BillingResponseCode.ERROR;
            }
        }
        responseListener.onAcknowledgePurchaseResponse(new BillingResult(code, ""));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        Purchase purchase = ownedToken(params.purchaseToken);
        owned.remove(purchase);
        int code = purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        responseListener.onConsumeResponse(new BillingResult(code, ""), params.purchaseToken);
    }

    private static Purchase ownedPurchase(String sku) {
        for (Purchase purchase : owned) {
            if (purchase.getSkus().contains(sku)) {
                return purchase;
            }
        }
        return null;
    }

    private static Purchase ownedToken(String token) {
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(token)) {
                return purchase;
            }
        }
        return null;
    }
}
