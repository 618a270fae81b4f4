/*
 * Runs in-app and subscription purchases through the Play Billing client and reports each outcome
 * to the game through SDKCallbackManager callbacks. init builds the billing client, and its
 * purchases-updated listener routes flow results: completed purchases go to handlePayment, which
 * sends each one to the server verify endpoint, while cancels and errors send a cancel request for
 * the current orderId. getProduct and doSub query one product and launch the billing flow, storing
 * the product's SkuDetails, a fresh UUID orderId and the purchase scene in fields that the
 * listener, reportEvent and the revenue loggers read later. doCheck, checkHistory and getSubState
 * re-scan owned purchases and pass those not yet finished to handlePurchase for list verification;
 * the game then returns purchases to completePurchase to consume or acknowledge. HTTP calls run on
 * TaskExecutor's executor, and the verify results come back to the game as paidSuccess,
 * paidCancel, paidError or incompleteList callbacks.
 */
package com.adjust.android.sdk.pay;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.adjust.android.sdk.MainThreadHandler;
import com.adjust.android.sdk.callback.SDKCallbackManager;
import com.adjust.android.sdk.event.AdEventReporter;
import com.adjust.android.sdk.executor.TaskExecutor;
import com.adjust.android.sdk.model.ConfigBean;
import com.adjust.android.sdk.util.AdjustPrefs;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.facebook.appevents.AppEventsLogger;
import com.google.gson.Gson;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared billing manager. Most public entry points return early until init has set
 * initSuccess, so init must run first.
 */
public class GooglePayManager {

    private static final String TAG = "AdjustGooglePayManager";

    /**
     * Created lazily by getInstance on first use.
     */
    private static GooglePayManager instance;
    /**
     * Stays null when the Facebook AppEventsLogger class cannot be loaded in init, and
     * logPurchaseToFB then does nothing.
     */
    private AppEventsLogger logger;

    /**
     * Activity from init, used as the billing client context, for the prefs lookup of gaid and the
     * package name, and to host the billing flow.
     */
    private Activity activity;
    private BillingClient mBillingClient;
    /**
     * SkuDetails of the product whose billing flow was launched last. reportEvent,
     * logEventToAdjust and logPurchaseToFB read it, so their data describes that latest launch; it
     * stays null until a product query returns a result.
     */
    private SkuDetails details;
    /**
     * UUID generated on each launch, passed to Play as the profile id and placed in the create and
     * cancel URLs; empty until the first launch.
     */
    private String orderId = "";
    /**
     * Cached result of the latest getSubState query, read through subsAvailable().
     */
    private boolean subsAvailable = false;
    private boolean initSuccess = false;
    /**
     * Set to true when a flow is launched and set back to false one second after the purchases
     * listener handles a result; backAndGetSubStatus does nothing while it is true.
     */
    private boolean purchasing = false;
    /**
     * The "scene" value of the last getProduct or doSub request, copied into every reported
     * purchase event.
     */
    private String purchaseScene = "";

    public static GooglePayManager getInstance() {
        if (instance == null) {
            instance = new GooglePayManager();
        }
        return instance;
    }

    private GooglePayManager() {
    }

    /**
     * Must run before the other entry points: it stores the activity, sets up the optional
     * Facebook logger, builds the billing client with the listener below, then queries
     * subscription state and the configured product lists.
     */
    public void init(Activity activity) {
        this.activity = activity;
        boolean fbActive = false;
        // Class lookup probe: if the Facebook class is not on the classpath an exception is
        // swallowed and logger stays null.
        try {
            Class.forName("com.facebook.appevents.AppEventsLogger");
            fbActive = true;
        } catch (Exception ignored) { }
        if (fbActive) {
            logger = AppEventsLogger.newLogger(activity);
        }
        // Receives the outcome of every flow launched by doQuery or doQueryAndSub. Success hands
        // the purchases on; any other code tells the game paidCancel and asks the server to cancel
        // the current order.
        PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
            Log.e(TAG, "response==" + billingResult.getResponseCode());
            // Built when the callback runs, so it carries the orderId of the most recently
            // launched flow.
            final String cancelUrl = "https://pay.example/google_pay?action=cancel&order_id=" + orderId;
            int code = billingResult.getResponseCode();
            switch (code) {
                case BillingClient.BillingResponseCode.OK:
                    // An OK result with no purchase list returns here, which also skips the
                    // delayed reset of purchasing at the end of the listener.
                    if (purchases == null) {
                        return;
                    }
                    handlePayment(purchases);
                    break;
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    // Failure events carry a fail type; the cancel request is posted to the
                    // executor to keep network I/O off the calling thread.
                    reportEvent("purchase_fail", "cancel");
                    SDKCallbackManager.getInstance().callbackToGame("paidCancel", "");
                    TaskExecutor.getInstance().executor.execute(() -> {
                        cancelOrder(cancelUrl);
                    });
                    break;
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    reportEvent("purchase_fail", "item_already_owned");
                    SDKCallbackManager.getInstance().callbackToGame("paidCancel", "");
                    TaskExecutor.getInstance().executor.execute(() -> {
                        cancelOrder(cancelUrl);
                    });
                    // Re-scans owned in-app purchases so that the item the user already owns is
                    // sent for list verification and can later be consumed through
                    // completePurchase.
                    checkHistory(false);
                    break;
                default:
                    SDKCallbackManager.getInstance().callbackToGame("paidCancel", "");
                    TaskExecutor.getInstance().executor.execute(() -> {
                        cancelOrder(cancelUrl);
                    });
                    // The fail type joins the debug message and code with "::"; a debug message
                    // "x" with code 6 gives "x::6".
                    reportEvent("purchase_fail", billingResult.getDebugMessage() + "::" + billingResult.getResponseCode());
            }
            // For one second after a flow result purchasing remains true, so backAndGetSubStatus
            // calls in that window return without querying.
            MainThreadHandler.getMainHandler().postDelayed(() -> {
                purchasing = false;
            }, 1000);
        };
        // Set before the connection finishes, so it only means the client has been built, not that
        // billing is connected.
        initSuccess = true;
        // Pending purchases are enabled; handlePayment and handlePurchase skip any purchase not in
        // PURCHASED state, so a pending one is handled only when a later query or update reports
        // it purchased.
        mBillingClient = BillingClient.newBuilder(activity).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
        // Both branches run getSubState and then getProducts; the setup callback below calls them
        // without checking the result code.
        if (mBillingClient.isReady()) {
            getSubState(false);
            getProducts();
        } else {
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    getSubState(false);
                    getProducts();
                }

                // No reconnect happens on disconnect; later entry points check isReady and call
                // startConnection again.
                @Override
                public void onBillingServiceDisconnected() {

                }
            });
        }
    }

    /**
     * Re-checks owned in-app and subscription purchases and refreshes the product lists,
     * connecting first when the client is not ready.
     */
    public void doCheck() {
        if (!initSuccess) {
            return;
        }
        if (mBillingClient.isReady()) {
            checkHistory(true);
        } else {
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    checkHistory(true);
                }

                @Override
                public void onBillingServiceDisconnected() {

                }
            });
        }

    }

    /**
     * Starts an asynchronous query of owned in-app purchases and hands a non-empty result to
     * handlePurchase. getSubState and, when needProducts is true, getProducts start right away
     * rather than after the query returns.
     */
    private void checkHistory(boolean needProducts) {
        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                int resultCode = billingResult.getResponseCode();
                if (resultCode == BillingClient.BillingResponseCode.OK) {
                    // No owned in-app purchases means nothing to verify.
                    if (list.isEmpty()) {
                        return;
                    }
                    handlePurchase(list);
                }
            }
        });
        getSubState(false);
        if (needProducts) {
            getProducts();
        }
    }

    /**
     * Sends an Adjust revenue event for the last launched product, using the event token from the
     * config; skipped when the token is empty or no product details exist. Price micros become
     * units: 4990000 micros gives 4.99.
     */
    private void logEventToAdjust() {
        final ConfigBean.GooglePayModel model = ConfigBean.getConfig().getGooglePayModel();
        String token = model.getEventToken();
        if (TextUtils.isEmpty(token)) {
            return;
        }
        if (details == null) {
            return;
        }
        double amount = details.getPriceAmountMicros() / 1000000.0;
        String currency = details.getPriceCurrencyCode();
        AdjustEvent adjustEvent = new AdjustEvent(token);
        adjustEvent.setRevenue(amount, currency);
        Adjust.trackEvent(adjustEvent);
        Log.e(TAG, "logEventToAdjust::" + token + "::" + amount + "::" + currency);
    }

    /**
     * Logs the purchase to Facebook with the SKU as fb_content_id. The amount goes through its
     * string form into BigDecimal, so 4990000 micros becomes 4.99, then "4.99", then BigDecimal
     * 4.99. Currency.getInstance throws for a code that is not an ISO 4217 currency code.
     */
    private void logPurchaseToFB() {
        if (logger == null) {
            return;
        }
        if (details == null) {
            return;
        }
        double amount = details.getPriceAmountMicros() / 1000000.0;
        String amountText = amount + "";
        String currency = details.getPriceCurrencyCode();
        Bundle bundle = new Bundle();
        bundle.putString("fb_content_id", details.getSku());
        logger.logPurchase(new BigDecimal(amountText), Currency.getInstance(currency), bundle);
        Log.e(TAG, "logPurchaseToFB::" + amountText + "::" + currency);
    }

    /**
     * Handles purchases delivered by the purchases listener after a flow. For each purchased item
     * it logs revenue and sends one verify request whose payParams array is passed to the game on
     * success; already acknowledged subscriptions are not sent again.
     */
    private void handlePayment(List<Purchase> list) {
        for (Purchase purchase : list) {
            // Pending or unspecified purchases are skipped and left for a later query.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }
            // This returns from the whole method, not just this iteration, so later purchases in
            // the list are not examined; the identifiers check below does the same.
            if (purchase.getSkus().isEmpty()) {
                return;
            }
            AccountIdentifiers identifiers = purchase.getAccountIdentifiers();
            if (identifiers == null) {
                return;
            }
            // Revenue is logged before server verification and uses the details field from the
            // last launch, not data read from this purchase.
            logEventToAdjust();
            logPurchaseToFB();
            try {
                // The profile id set at launch to the UUID orderId; it links this purchase to the
                // order sent in the create request.
                String orderId = identifiers.getObfuscatedProfileId();
                // Falls back to the orderId when no gaid is stored in prefs.
                String gaid = AdjustPrefs.getString(activity, "gaid", orderId);
                String uid = identifiers.getObfuscatedAccountId();
                String originalJson = purchase.getOriginalJson();
                String productId = purchase.getSkus().get(0);
                Log.e(TAG, "handlePayment==" + purchase.getOriginalJson());
                String token = purchase.getPurchaseToken();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("token", token);
                jsonObject.put("product", productId);
                // A purchase whose original JSON contains the text autoRenewing is treated as a
                // subscription; anything else is handled as a consumable in-app purchase.
                if (originalJson.contains("autoRenewing")) {
                    if (!purchase.isAcknowledged()) {
                        jsonObject.put("order_type", "subs");
                        // The one-element array, for example
                        // [{"token":"t","product":"p","order_type":"subs"}], becomes payParams for
                        // verifyOrder and is the shape completePurchase reads.
                        JSONArray jsonArray = new JSONArray();
                        jsonArray.put(jsonObject);
                        String url = "https://pay.example/google_pay?action=verify&order_id=" + orderId + "&gaid=" + gaid + "&uid=" + uid + "&package=" + activity.getPackageName() + "&product_id=" + productId + "&order_type=subs" + "&token=" + token;
                        TaskExecutor.getInstance().executor.execute(() -> {
                            verifyOrder(url, jsonArray.toString());
                        });
                    }
                } else {
                    jsonObject.put("order_type", "inapp");
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put(jsonObject);
                    String url = "https://pay.example/google_pay?action=verify&order_id=" + orderId + "&gaid=" + gaid + "&uid=" + uid + "&package=" + activity.getPackageName() + "&product_id=" + productId + "&order_type=inapp" + "&token=" + token;
                    TaskExecutor.getInstance().executor.execute(() -> {
                        verifyOrder(url, jsonArray.toString());
                    });
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Batch path for purchases found by queries instead of flow results. It gathers every
     * purchased in-app item and every unacknowledged subscription into one JSON array with token,
     * product, order_id, uid and order_type, and sends a single verify_list request; no revenue is
     * logged here.
     */
    private void handlePurchase(List<Purchase> list) {
        JSONArray jsonArray = new JSONArray();
        // Read once for the whole batch, falling back to the literal default given in the call.
        String gaid = AdjustPrefs.getString(activity, "gaid", "0000");
        for (Purchase purchase : list) {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }
            if (purchase.getSkus().isEmpty()) {
                // Returns from the whole method, so nothing collected so far is sent and later
                // purchases are not examined; the identifiers check below does the same.
                return;
            }
            AccountIdentifiers identifiers = purchase.getAccountIdentifiers();
            if (identifiers == null) {
                return;
            }
            try {
                String orderId = identifiers.getObfuscatedProfileId();
                String uid = identifiers.getObfuscatedAccountId();
                String originalJson = purchase.getOriginalJson();
                String productId = purchase.getSkus().get(0);
                Log.e(TAG, "handlePurchase==" + originalJson);
                String token = purchase.getPurchaseToken();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("token", token);
                jsonObject.put("product", productId);
                jsonObject.put("order_id", orderId);
                jsonObject.put("uid", uid);
                if (originalJson.contains("autoRenewing")) {
                    if (purchase.isAcknowledged()) {
                        // An acknowledged subscription was already finished and is left out; the
                        // continue after adding a subscription keeps it from also being tagged
                        // inapp.
                        continue;
                    }
                    jsonObject.put("order_type", "subs");
                    jsonArray.put(jsonObject);
                    continue;
                }
                jsonObject.put("order_type", "inapp");
                jsonArray.put(jsonObject);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        // Nothing left to verify, so no request is made.
        if (jsonArray.length() == 0) {
            return;
        }
        // The whole array is embedded as the infos query value; one in-app item gives
        // infos=[{"token":...,"product":...,"order_id":...,"uid":...,"order_type":"inapp"}].
        String url = "https://pay.example/google_pay?action=verify_list&gaid=" + gaid + "&package=" + activity.getPackageName() + "&infos=" + jsonArray.toString();
        TaskExecutor.getInstance().executor.execute(() -> {
            verifyList(url);
        });
    }

    /**
     * Takes from the game a JSON array of objects that each carry order_type and token, such as
     * the payParams of paidSuccess. Subscriptions are acknowledged and any other type is consumed;
     * the billing results are only logged.
     */
    public void completePurchase(String list) {
        if (!initSuccess) {
            return;
        }
        try {
            // The catch sits outside the loop, so an element that is not an object or lacks
            // order_type or token stops the processing of it and of all later elements.
            JSONArray infos = new JSONArray(list);
            for (int i = 0; i < infos.length(); i++) {
                JSONObject object = (JSONObject) infos.get(i);
                String orderType = object.getString("order_type");
                String token = object.getString("token");
                // Consuming lets an in-app product be bought again; subscriptions cannot be
                // consumed, so they are only acknowledged.
                if ("subs".equals(orderType)) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(token)
                                    .build();
                    mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                        Log.e(TAG, "acknowledgePurchase==" + billingResult.getResponseCode());
                    });
                } else {
                    ConsumeParams consumeParams =
                            ConsumeParams.newBuilder()
                                    .setPurchaseToken(token)
                                    .build();
                    ConsumeResponseListener consumeListener = (billingresult, purchaseToken) -> {
                        Log.e(TAG, "consumeAsync==" + billingresult.getResponseCode());
                    };
                    mBillingClient.consumeAsync(consumeParams, consumeListener);
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Queries the product and subscription ids listed in the config; a null model means nothing is
     * configured and nothing is queried. Unlike init, it queries only after a successful setup
     * result.
     */
    public void getProducts() {
        final ConfigBean.GooglePayModel model = ConfigBean.getConfig().getGooglePayModel();
        if (model == null) {
            return;
        }
        if (mBillingClient.isReady()) {
            doQuery(model);
        } else {
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    int responseCode = billingResult.getResponseCode();
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        doQuery(model);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {

                }
            });
        }
    }

    /**
     * Entry point for buying one in-app product. The argument must be JSON with "product" and
     * "scene", for example {"product":"p1","scene":"shop"}; a parse error or missing key reports
     * paidError with the exception message.
     */
    public void getProduct(String obj) {
        try {
            JSONObject data = new JSONObject(obj);
            final String productId = data.getString("product");
            purchaseScene = data.getString("scene");
            // Checked after parsing, so purchaseScene is updated even when init has not run.
            if (!initSuccess) {
                return;
            }
            if (mBillingClient.isReady()) {
                doQuery(productId);
            } else {
                mBillingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                        int responseCode = billingResult.getResponseCode();
                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            doQuery(productId);
                        } else {
                            // Setup failures report paidError with a prefix and the product id, so
                            // "p1" gives "billingResult::p1".
                            SDKCallbackManager.getInstance().callbackToGame("paidError", "billingResult::" + productId);
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        // A disconnect after the connection started also reports paidError for
                        // this product.
                        SDKCallbackManager.getInstance().callbackToGame("paidError", "BillingServiceDisconnected::" + productId);
                    }
                });
            }

        } catch (JSONException e) {
            e.printStackTrace();
            SDKCallbackManager.getInstance().callbackToGame("paidError", e.getMessage());
        }

    }

    /**
     * Runs two independent asynchronous queries: in-app ids feed the "productList" callback and
     * subscription ids feed "subList". Either id list may be null or empty and is then skipped; an
     * empty query result sends no callback.
     */
    private void doQuery(final ConfigBean.GooglePayModel model) {
        final String[] inapps = model.getProductIDs();
        if (inapps != null && inapps.length != 0) {
            final List<String> productIdList = Arrays.asList(inapps);
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(productIdList).setType(BillingClient.SkuType.INAPP);
            mBillingClient.querySkuDetailsAsync(params.build(),
                    (billingResult, skuDetailsList) -> {
                        final int code = billingResult.getResponseCode();
                        if (code == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                            if (skuDetailsList.isEmpty()) {
                                return;
                            }
                            // Each product's original JSON is parsed into a generic object so that
                            // the list serializes as an array of JSON objects instead of an array
                            // of quoted strings.
                            final Gson gson = new Gson();
                            final List sku = new ArrayList();
                            for (SkuDetails details : skuDetailsList) {
                                sku.add(gson.fromJson(details.getOriginalJson(), Object.class));
                            }
                            String listJson = gson.toJson(sku);
                            SDKCallbackManager.getInstance().callbackToGame("productList", listJson);
                            Log.e(TAG, "INAPPListJson==" + listJson);

                        } else {
                            Log.e(TAG, "code != OK");
                        }
                    });
        }
        final String[] subs = model.getSubIDs();
        if (subs == null || subs.length == 0) {
            return;
        }
        List<String> productIdList = Arrays.asList(subs);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(productIdList).setType(BillingClient.SkuType.SUBS);
        mBillingClient.querySkuDetailsAsync(params.build(),
                (billingResult, skuDetailsList) -> {
                    // Here a null list is checked before the response code, so a failure with a
                    // list logs its size.
                    if (skuDetailsList == null) {
                        return;
                    }
                    int responseCode = billingResult.getResponseCode();
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        if (skuDetailsList.isEmpty()) {
                            return;
                        }
                        Gson gson = new Gson();
                        final List sku = new ArrayList();
                        for (SkuDetails details : skuDetailsList) {
                            sku.add(gson.fromJson(details.getOriginalJson(), Object.class));
                        }
                        String listJson = gson.toJson(sku);
                        SDKCallbackManager.getInstance().callbackToGame("subList", listJson);
                        Log.e(TAG, "subListJson==" + listJson);
                    } else {
                        Log.e(TAG, "code==" + responseCode + ", size==" + skuDetailsList.size());
                    }

                });
    }

    /**
     * Queries one in-app product and launches its billing flow. details, orderId and purchasing
     * are set before launch because the purchases listener, reportEvent and cancelOrder read them
     * when the result arrives. The SensorsData distinct id goes in as account id and orderId as
     * profile id; handlePayment reads both back.
     */
    private void doQuery(final String productId) {
        List<String> productIdList = new ArrayList<>();
        productIdList.add(productId);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(productIdList).setType(BillingClient.SkuType.INAPP);
        mBillingClient.querySkuDetailsAsync(params.build(),
                (billingResult, skuDetailsList) -> {
                    final int code = billingResult.getResponseCode();
                    if (code == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                        if (skuDetailsList.size() == 0) {
                            Log.e(TAG, "size == 0");
                            // An id that Play does not know returns an empty list and reports
                            // paidError with the product id.
                            SDKCallbackManager.getInstance().callbackToGame("paidError", productId);
                            return;
                        }
                        purchasing = true;
                        details = skuDetailsList.get(0);
                        Log.e(TAG, "inappJson==" + details.getOriginalJson());
                        String uid = SensorsDataAPI.sharedInstance().getDistinctId();
                        orderId = UUID.randomUUID().toString();
                        // Falls back to the new orderId when no gaid is stored.
                        String gaid = AdjustPrefs.getString(activity, "gaid", orderId);
                        Log.e(TAG, "uid==" + uid + ", orderId==" + orderId);
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(details)
                                .setObfuscatedAccountId(uid)
                                .setObfuscatedProfileId(orderId)
                                .build();
                        // The returned code only says whether the flow UI started; the purchase
                        // outcome arrives later through the listener set up in init.
                        BillingResult result = mBillingClient.launchBillingFlow(activity, flowParams);
                        int resultCode = result.getResponseCode();
                        // The server order is created and purchase_submit reported only when the
                        // flow started.
                        if (resultCode == BillingClient.BillingResponseCode.OK) {
                            String url = "https://pay.example/google_pay?action=create"
                                    + "&order_id=" + orderId
                                    + "&uid=" + uid
                                    + "&gaid=" + gaid
                                    + "&package=" + activity.getPackageName()
                                    + "&product_id=" + details.getSku()
                                    + "&type=" + details.getType()
                                    + "&title=" + details.getTitle()
                                    + "&price=" + details.getPrice()
                                    + "&micros=" + details.getPriceAmountMicros()
                                    + "&currency=" + details.getPriceCurrencyCode()
                                    + "&original_json=" + details.getOriginalJson();
                            TaskExecutor.getInstance().executor.execute(() -> {
                                createOrder(url);
                            });
                            reportEvent("purchase_submit", "");
                        }
                        Log.d(TAG, "result code==" + resultCode);
                    } else {
                        Log.e(TAG, "code == " + code);
                        SDKCallbackManager.getInstance().callbackToGame("paidError", productId);
                    }
                });
    }

    /**
     * Reports a purchase event built from the last launched product and purchaseScene; the fail
     * type is added only when non-empty. Nothing is sent before any product query has set details.
     */
    private void reportEvent(String event, String failType) {
        if (details == null) {
            return;
        }
        HashMap<String, Object> map = new HashMap<>();
        map.put("purchase_id", details.getSku());
        map.put("purchase_scene", purchaseScene);
        map.put("purchase_type", details.getType());
        map.put("purchase_currency_code", details.getPriceCurrencyCode());
        map.put("purchase_price", details.getPrice());
        // Price in micros, where 4.99 is 4990000.
        map.put("purchase_amount_micros", details.getPriceAmountMicros());
        if (!TextUtils.isEmpty(failType)) {
            map.put("purchase_failtype", failType);
        }
        AdEventReporter.getInstance().trackEvent(event, map);
    }

    /**
     * Subscription version of getProduct. It checks initSuccess before parsing, so the scene is
     * not stored when init has not run, and passes the raw JSON on for doQueryAndSub to parse
     * again. A parse error reports paidError with an empty payload.
     */
    public void doSub(String json) {
        if (!initSuccess) {
            return;
        }
        try {
            JSONObject data = new JSONObject(json);
            final String productId = data.getString("product");
            purchaseScene = data.getString("scene");
            if (!initSuccess) {
                return;
            }
            if (mBillingClient.isReady()) {
                doQueryAndSub(json);
            } else {
                mBillingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                        int responseCode = billingResult.getResponseCode();
                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            doQueryAndSub(json);
                        } else {
                            SDKCallbackManager.getInstance().callbackToGame("paidError", "billingResult::" + productId);
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        SDKCallbackManager.getInstance().callbackToGame("paidError", "BillingServiceDisconnected::" + productId);
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
            SDKCallbackManager.getInstance().callbackToGame("paidError", "");
        }
    }

    /**
     * Same as the single-product doQuery but for the SUBS type: it sets details, orderId and
     * purchasing, launches the flow and creates the server order. It reports no purchase_submit
     * event, and a failed query reports paidError with an empty payload instead of the product id.
     */
    private void doQueryAndSub(String json) {
        try {
            JSONObject data = new JSONObject(json);
            final String productId = data.getString("product");
            purchaseScene = data.getString("scene");
            List<String> productIdList = new ArrayList<>();
            productIdList.add(productId);
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(productIdList).setType(BillingClient.SkuType.SUBS);
            mBillingClient.querySkuDetailsAsync(params.build(),
                    (billingResult, skuDetailsList) -> {
                        final int code = billingResult.getResponseCode();
                        if (code == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                            if (skuDetailsList.size() == 0) {
                                SDKCallbackManager.getInstance().callbackToGame("paidError", productId);
                                return;
                            }
                            purchasing = true;
                            details = skuDetailsList.get(0);
                            Log.e(TAG, "subJson==" + details.getOriginalJson());
                            String uid = SensorsDataAPI.sharedInstance().getDistinctId();
                            orderId = UUID.randomUUID().toString();
                            String gaid = AdjustPrefs.getString(activity, "gaid", orderId);
                            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(details)
                                    .setObfuscatedAccountId(uid)
                                    .setObfuscatedProfileId(orderId)
                                    .build();
                            BillingResult result = mBillingClient.launchBillingFlow(activity, flowParams);
                            int resultCode = result.getResponseCode();
                            if (resultCode == BillingClient.BillingResponseCode.OK) {
                                String url = "https://pay.example/google_pay?action=create"
                                        + "&order_id=" + orderId
                                        + "&uid=" + uid
                                        + "&gaid=" + gaid
                                        + "&package=" + activity.getPackageName()
                                        + "&product_id=" + details.getSku()
                                        + "&type=" + details.getType()
                                        + "&title=" + details.getTitle()
                                        + "&price=" + details.getPrice()
                                        + "&micros=" + details.getPriceAmountMicros()
                                        + "&currency=" + details.getPriceCurrencyCode()
                                        + "&original_json=" + details.getOriginalJson();
                                TaskExecutor.getInstance().executor.execute(() -> {
                                    createOrder(url);
                                });

                            }
                            Log.d(TAG, "result code==" + resultCode);
                        } else {
                            Log.e(TAG, "code != 0");
                            SDKCallbackManager.getInstance().callbackToGame("paidError", "");
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
            SDKCallbackManager.getInstance().callbackToGame("paidError", "");
        }
    }

    /**
     * Always call in background thread
     */
    private void createOrder(String url) {
        // Registers the launched order with the server by GET. The body is only logged; failures
        // are printed and reported as a create_order_error event with the exception message. The
        // read timeout is 5 seconds.
        Log.e(TAG, "createOrder::" + url);
        BufferedReader reader = null;
        try {
            URL mUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) mUrl.openConnection();
            connection.setReadTimeout(5000);
            connection.setRequestMethod("GET");

            // HttpURLConnection throws here for an error status of 400 or higher, which goes to
            // the catch.
            InputStream in = connection.getInputStream();
            reader = new BufferedReader(new InputStreamReader(in));
            StringBuffer result = new StringBuffer();
            String nextLine;
            while ((nextLine = reader.readLine()) != null) {
                result.append(nextLine);
            }
            String ret = result.toString();
            connection.getResponseCode();
            Log.e(TAG, "create order result = " + ret);
        } catch (Exception exception) {
            exception.printStackTrace();
            HashMap<String, Object> map = new HashMap<>();
            map.put("error_msg", exception.getMessage());
            AdEventReporter.getInstance().trackEvent("create_order_error", map);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Refreshes subscription state, for example when control returns to the game; it does nothing
     * before init or while a purchase is in progress.
     */
    public void backAndGetSubStatus() {
        if (!initSuccess) {
            return;
        }
        if (purchasing) {
            return;
        }
        if (mBillingClient.isReady()) {
            getSubState(false);
        } else {
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    getSubState(false);
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
    }


    /**
     * Queries owned subscriptions. An empty list or a failed query reports subsAvailable false.
     * Otherwise the list is passed to handlePurchase unless verifySuccess is true, which
     * verifyOrder sets because that purchase was just verified. The first purchase's autoRenewing
     * flag then decides the reported state.
     */
    private void getSubState(boolean verifySuccess) {
        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    if (list.isEmpty()) {
                        SDKCallbackManager.getInstance().callbackToGame("subsAvailable", "false");
                        subsAvailable = false;
                        return;
                    }
                    if (!verifySuccess) {
                        handlePurchase(list);
                    }
                    try {
                        // Only the first subscription in the list decides the reported state.
                        Purchase purchase = list.get(0);
                        JSONObject jsonObject = new JSONObject(purchase.getOriginalJson());
                        boolean autoRenew = jsonObject.getBoolean("autoRenewing");
                        // Throws JSONException when purchaseState is absent, which takes the catch
                        // path and reports false.
                        jsonObject.getInt("purchaseState");
                        if (autoRenew) {
                            SDKCallbackManager.getInstance().callbackToGame("subsAvailable", "true");
                            // Sent as a decimal string of the purchase time in epoch milliseconds.
                            long startTime = jsonObject.getLong("purchaseTime");
                            SDKCallbackManager.getInstance().callbackToGame("startTime", startTime + "");
                            subsAvailable = true;
                        } else {
                            SDKCallbackManager.getInstance().callbackToGame("subsAvailable", "false");
                            Log.e(TAG, "No Subs");
                            subsAvailable = false;
                        }
                    } catch (JSONException jsonException) {
                        subsAvailable = false;
                        SDKCallbackManager.getInstance().callbackToGame("subsAvailable", "false");
                        jsonException.printStackTrace();
                    }
                } else {
                    subsAvailable = false;
                    Log.e(TAG, "responseCode==" + responseCode);
                    SDKCallbackManager.getInstance().callbackToGame("subsAvailable", "false");
                }
            }
        });
    }

    /**
     * Always call in background thread
     */
    private void verifyOrder(String url, final String payParams) {
        // Asks the server to verify one purchase, with a 30 second read timeout. On HTTP 200 the
        // body must be JSON with "code" and "product": code 200 reports purchase_success, sends
        // paidSuccess with payParams and refreshes subscription state; 201 sends paidCancel; any
        // other code sends paidError with the product.
        Log.e(TAG, "verifyOrder::" + url);
        BufferedReader reader = null;
        try {
            URL mUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) mUrl.openConnection();
            connection.setReadTimeout(30000);
            connection.setRequestMethod("GET");

            InputStream in = connection.getInputStream();
            reader = new BufferedReader(new InputStreamReader(in));
            StringBuffer result = new StringBuffer();
            String nextLine;
            while ((nextLine = reader.readLine()) != null) {
                result.append(nextLine);
            }
            String ret = result.toString();
            Log.e(TAG, "verify order result = " + ret);
            if (connection.getResponseCode() == 200) {
                final JSONObject jsonObject = new JSONObject(ret);
                int code = jsonObject.getInt("code");
                // Read before the code is checked, so a body without "product" throws even when
                // code is 200 and ends in the catch path with paidError.
                String product = jsonObject.getString("product");
                if (code == 200) {
                    reportEvent("purchase_success", "");
                    SDKCallbackManager.getInstance().callbackToGame("paidSuccess", payParams);
                    getSubState(true);
                } else if (code == 201) {
                    SDKCallbackManager.getInstance().callbackToGame("paidCancel", "");
                } else {
                    SDKCallbackManager.getInstance().callbackToGame("paidError", product);
                }
            } else {
                // HTTP statuses that reach this branch report paidError with the raw body.
                SDKCallbackManager.getInstance().callbackToGame("paidError", ret);
            }
        } catch (Exception exception) {
            // Any failure, including network and JSON errors, reports paidError with the exception
            // message and a verify_order_error event.
            SDKCallbackManager.getInstance().callbackToGame("paidError", exception.getMessage());
            Log.e(TAG, "verify order Exception = ");
            exception.printStackTrace();
            HashMap<String, Object> map = new HashMap<>();
            map.put("error_msg", exception.getMessage());
            AdEventReporter.getInstance().trackEvent("verify_order_error", map);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Always call in background thread
     */
    private void verifyList(String url) {
        // Sends the batch built by handlePurchase for verification, with a 30 second read timeout.
        // When both the HTTP status and the body's "code" are 200, the body's "infos" array is
        // forwarded unchanged to the game as incompleteList; other results send nothing to the
        // game.
        Log.e(TAG, "verifyList::" + url);
        BufferedReader reader = null;
        try {
            URL mUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) mUrl.openConnection();
            connection.setReadTimeout(30000);
            connection.setRequestMethod("GET");

            InputStream in = connection.getInputStream();
            reader = new BufferedReader(new InputStreamReader(in));
            StringBuffer result = new StringBuffer();
            String nextLine;
            while ((nextLine = reader.readLine()) != null) {
                result.append(nextLine);
            }
            String ret = result.toString();

            Log.e(TAG, "verify list result = " + ret);


            int code = connection.getResponseCode();
            if (code == 200) {
                final JSONObject obj = new JSONObject(ret);
                int ind = obj.getInt("code");
                if (ind == 200) {
                    JSONArray infos = obj.getJSONArray("infos");
                    String list = infos.toString();
                    SDKCallbackManager.getInstance().callbackToGame("incompleteList", list);
                }
            }
        } catch (Exception exception) {
            Log.e(TAG, "verify list Exception = ");
            exception.printStackTrace();
            HashMap<String, Object> map = new HashMap<>();
            map.put("error_msg", exception.getMessage());
            // Failures are only printed and reported as a verify_list_error event; the game gets
            // no callback.
            AdEventReporter.getInstance().trackEvent("verify_list_error", map);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Always call in background thread
     */
    private void cancelOrder(String url) {
        // Tells the server that the current order was cancelled, with a 5 second read timeout; the
        // body is only logged and errors are only printed.
        Log.e(TAG, "cancelOrder::" + url);
        BufferedReader reader = null;
        try {
            URL mUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) mUrl.openConnection();
            connection.setReadTimeout(5000);
            connection.setRequestMethod("GET");

            InputStream in = connection.getInputStream();
            reader = new BufferedReader(new InputStreamReader(in));
            StringBuffer result = new StringBuffer();
            String nextLine;
            while ((nextLine = reader.readLine()) != null) {
                result.append(nextLine);
            }
            String ret = result.toString();
            Log.e(TAG, "cancelOrder::" + ret);
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Last value set by getSubState; false until the first subscription query reports an active
     * auto-renewing subscription.
     */
    public boolean subsAvailable() {
        return subsAvailable;
    }

}
