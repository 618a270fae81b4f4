/*
 * Tests the Google Play purchase path against the billing stub and StubServer. Each test starts
 * from a store that sells one consumable and one weekly subscription, and buys through
 * AdjustPlugin. It then checks the order the stub server sees, the callbacks the game gets, and
 * the finishing step: consume for in-app products, acknowledge for subscriptions.
 */
package com.adjust.android.sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adjust.android.sdk.AdjustPlugin;
import com.adjust.android.sdk.Game;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.SkuDetails;

import backend.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private static final String COINS = "{\"product\":\"coins1\",\"scene\":\"shop\"}";
    private static final String VIP = "{\"product\":\"vip_week\",\"scene\":\"shop\"}";

    @Before
    public void storeSellsCoinsAndVip() throws Exception {
        // The order maps are static and outlive a test, so they are cleared first; waitForOrder
        // counts on them holding only this test's orders.
        StubServer.orderProducts.clear();
        StubServer.orderCancelled.clear();
        // 990000 micros is the 0.99 that the Adjust and Facebook log lines below expect.
        BillingClient.giveProduct(new SkuDetails("{\"productId\":\"coins1\",\"type\":\"inapp\",\"title\":\"100 Coins\","
                + "\"price\":\"$0.99\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}"));
        BillingClient.giveProduct(new SkuDetails("{\"productId\":\"vip_week\",\"type\":\"subs\",\"title\":\"VIP Week\","
                + "\"price\":\"$4.99\",\"price_amount_micros\":4990000,\"price_currency_code\":\"USD\"}"));
        Game.startActivity();
        AdjustPlugin.init("game");
    }

    /** The game buys, the user pays: the first purchase the game is told of. */
    private static JSONObject buy(String request, boolean subscription) throws Exception {
        // Set before the purchase starts, so the next billing flow ends with OK. A test that skips
        // this, like unpaidFlowIsCancelledOnTheServer, sees its order cancelled.
        BillingClient.endNextFlowWith(BillingResponseCode.OK);
        if (subscription) {
            AdjustPlugin.doSub(request);
        } else {
            AdjustPlugin.doPay(request);
        }
        Game.waitFor("paidSuccess");
        // paidSuccess carries a JSON array; only its first purchase is returned.
        return new JSONArray(Game.arg("paidSuccess")).getJSONObject(0);
    }

    /**
     * Polls for up to 50 × 100 ms = 5 s until the stub holds more than known orders, then returns
     * an order that is not cancelled. The map keeps no order, so with two open orders either one
     * could come back; verifyAnswersForCancelledAndUnknownOrders cancels the first order before
     * asking for the second.
     */
    private static String waitForOrder(int known) throws InterruptedException {
        for (int i = 0; i < 50 && StubServer.orderProducts.size() <= known; i++) {
            Thread.sleep(100);
        }
        for (String orderId : StubServer.orderProducts.keySet()) {
            // == works because create stores an autoboxed false, which is Boolean.FALSE; an
            // unknown id gives null and is skipped.
            if (StubServer.orderCancelled.get(orderId) == Boolean.FALSE) {
                return orderId;
            }
        }
        throw new AssertionError("no order was created");
    }

    @Test
    public void initListsProductsAndSubscriptionState() throws Exception {
        assertEquals("coins1", new JSONArray(Game.arg("productList")).getJSONObject(0).getString("productId"));
        assertEquals("vip_week", new JSONArray(Game.arg("subList")).getJSONObject(0).getString("productId"));
        assertEquals("false", Game.arg("subsAvailable"));
        assertFalse(AdjustPlugin.getSubsAvailable());
    }

    @Test
    public void paidPurchaseIsVerifiedReportedThenConsumed() throws Exception {
        JSONObject paid = buy(COINS, false);
        assertEquals("coins1", paid.getString("product"));
        assertEquals("inapp", paid.getString("order_type"));
        assertEquals("coins1", StubServer.orderProducts.values().iterator().next());
        assertEquals(1, Game.count("AdjustGooglePayManager", "logEventToAdjust::abc123::0.99::USD"));
        assertEquals(1, Game.count("AdjustGooglePayManager", "logPurchaseToFB::0.99::USD"));
        Game.waitFor("SA.SensorsDataAPI", "\"event\":\"purchase_success\"");
        assertEquals(1, Game.tracked("purchase_submit"));

        AdjustPlugin.purchaseComplete(Game.arg("paidSuccess"));
        assertEquals(1, Game.count("AdjustGooglePayManager", "consumeAsync==" + BillingResponseCode.OK));
        AdjustPlugin.queryIncomplete();
        Game.settle(1000);
        // Zero means no incompleteList callback arrived at all, since the consumed purchase is no
        // longer listed. An absent callback cannot be waited for, so Game.settle(1000) is used
        // instead of waitFor.
        assertEquals(0, Game.count("incompleteList"));
    }

    @Test
    public void unpaidFlowIsCancelledOnTheServer() throws Exception {
        AdjustPlugin.doPay(COINS);
        String orderId = waitForOrder(0);
        Game.waitFor("paidCancel");
        Game.waitFor("SA.SensorsDataAPI", "\"purchase_failtype\":\"cancel\"");
        // The cancel reaches the stub some time after paidCancel, so this polls for up to 5 s. The
        // get never unboxes null, because create stored false for this id.
        for (int i = 0; i < 50 && !StubServer.orderCancelled.get(orderId); i++) {
            Thread.sleep(100);
        }
        assertTrue(StubServer.orderCancelled.get(orderId));
    }

    @Test
    public void eachFailedFlowAndBadRequest() throws Exception {
        AdjustPlugin.doPay("{\"product\":\"gems9\",\"scene\":\"shop\"}");
        // A product the store does not sell fails at once, with its id as the argument. Unparsable
        // request JSON fails as well, which makes two paidError calls.
        assertEquals("gems9", Game.arg("paidError"));
        AdjustPlugin.doPay("not json");
        assertEquals(2, Game.count("paidError"));

        BillingClient.endNextFlowWith(BillingResponseCode.ERROR);
        AdjustPlugin.doPay(COINS);
        // The text after flow ended:: is the code the flow was ended with.
        Game.waitFor("SA.SensorsDataAPI", "\"purchase_failtype\":\"flow ended::6\"");
        assertEquals(1, Game.count("paidCancel"));

        // a bought, uncompleted product is owned: buying it again ends so, and lists it as incomplete
        buy(COINS, false);
        AdjustPlugin.doPay(COINS);
        Game.waitFor("SA.SensorsDataAPI", "\"purchase_failtype\":\"item_already_owned\"");
        assertEquals(2, Game.count("paidCancel"));
        Game.waitFor("incompleteList");
        assertEquals("coins1", new JSONArray(Game.arg("incompleteList")).getJSONObject(0).getString("product"));
    }

    @Test
    public void verifyAnswersForCancelledAndUnknownOrders() throws Exception {
        BillingClient.endNextFlowWith(BillingResponseCode.OK);
        AdjustPlugin.doPay(COINS);
        // Marking the order cancelled on the stub makes verify answer code 201, and the game must
        // then be told paidCancel.
        StubServer.orderCancelled.put(waitForOrder(0), true);
        Game.waitFor("paidCancel");

        BillingClient.endNextFlowWith(BillingResponseCode.OK);
        AdjustPlugin.doSub(VIP);
        // With the order gone from orderProducts, verify finds no matching product and answers
        // 404. That must give paidError with the product id and no paidSuccess.
        StubServer.orderProducts.remove(waitForOrder(1));
        Game.waitFor("paidError");
        assertEquals("vip_week", Game.arg("paidError"));
        assertEquals(0, Game.count("paidSuccess"));
    }

    @Test
    public void subscriptionIsVerifiedAvailableAndAcknowledged() throws Exception {
        JSONObject paid = buy(VIP, true);
        assertEquals("vip_week", paid.getString("product"));
        assertEquals("subs", paid.getString("order_type"));
        Game.waitFor("startTime");
        assertEquals("true", Game.arg("subsAvailable"));
        assertTrue(AdjustPlugin.getSubsAvailable());

        AdjustPlugin.purchaseComplete(Game.arg("paidSuccess"));
        // A subscription is finished by acknowledging it, while coins1 in the in-app test was
        // consumed.
        assertEquals(1, Game.count("AdjustGooglePayManager", "acknowledgePurchase==" + BillingResponseCode.OK));
    }

    @Test
    public void queryIncompleteListsPaidUncompletedPurchases() throws Exception {
        AdjustPlugin.queryIncomplete();
        Game.settle(1000);
        assertEquals(0, Game.count("incompleteList"));

        buy(COINS, false);
        AdjustPlugin.queryIncomplete();
        Game.waitFor("incompleteList");
        JSONObject info = new JSONArray(Game.arg("incompleteList")).getJSONObject(0);
        assertEquals("coins1", info.getString("product"));
        assertEquals("inapp", info.getString("order_type"));
    }
}
