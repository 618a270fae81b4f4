/*
 * Turns AppLovin MAX ad data into analytics events. reportAdInfo and reportAdError flatten an ad
 * or error into a property map and hand it to trackEvent, which sends it to Sensors Data.
 * reportAdEvent instead builds a JSON string that goes to the game through SDKCallbackManager.
 * reportEventOnce sends six fixed event names only while their saved flag is unset, and any other
 * name every time. All reporting methods are static, and the lazily created instance only gives
 * callers a getInstance handle.
 */
package com.adjust.android.sdk.event;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.adjust.android.sdk.AdjustApplication;
import com.adjust.android.sdk.callback.SDKCallbackManager;
import com.adjust.android.sdk.util.AdjustPrefs;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AdEventReporter {
    private static AdEventReporter instance = null;

    private final String clientOpenEvent = "Paypal_client_open";
    private final String homepageEvent = "Paypal_homepage";
    private final String impressionEvent = "PayPal_impression";
    private final String clickEvent = "PayPal_click";
    private final String rewardShowEvent = "PayPal_reward_show";
    private final String rewardSuccessEvent = "PayPal_reward_success";


    private AdEventReporter() {
    }

    /**
     * Created on first call; the second null check inside the lock stops two racing threads from
     * each building an instance.
     */
    public static AdEventReporter getInstance() {
        if (instance == null) {
            synchronized (AdEventReporter.class) {
                if (instance == null) {
                    instance = new AdEventReporter();
                }
            }
        }
        return instance;
    }

    public static void reportEventOnce(String eventName) {
        // The PayPal events are tracked only once, remembered in the "config" preferences
        switch (eventName) {
            case "Paypal_client_open":
            case "Paypal_homepage":
            case "PayPal_impression":
            case "PayPal_click":
            case "PayPal_reward_show":
            case "PayPal_reward_success":
                // Only the six listed names fall through to the flag check; the default branch
                // tracks any other name on every call.
                break;
            default:
                AdEventReporter.trackEvent(eventName, null);
                return;
        }
        if (AdjustPrefs.isFlagSet(AdjustApplication.appInstance, eventName)) return;
        AdEventReporter.trackEvent(eventName, null);
        // The flag is saved with apply, which writes asynchronously, and only after the event has
        // been tracked.
        AdjustApplication.appInstance.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean(eventName, true).apply();
    }

    /**
     * Builds the game-facing event. For example, fill, inter, unit "abc" gives ad_event fill,
     * ad_type inter, media max and media_unit_id abc, plus the ad's network fields. An empty
     * adEvent sends nothing, and any exception while building is logged and swallowed.
     */
    public static void reportAdEvent(String adEvent, String ad_type, String media_unit_id, MaxAd maxAd) {
        if (TextUtils.isEmpty(adEvent)) {
            return;
        }
        try {
            JSONObject object = new JSONObject();
            object.put("ad_event", adEvent);
            object.put("ad_type", ad_type);
            object.put("media", "max");
            object.put("media_unit_id", media_unit_id);
            // Request events, and any event without an ad, carry only the four base keys.
            if (!"request".equals(adEvent) && maxAd != null) {
                object.put("ad_platform", maxAd.getNetworkName());
                // ad_unit_id holds the network's placement, while the MAX unit id travels as
                // media_unit_id.
                object.put("ad_unit_id", maxAd.getNetworkPlacement());
                object.put("ad_revenue", maxAd.getRevenue());
            }
            String report = object.toString();
            Log.d("AdjustEventManager", "report::" + report);
            SDKCallbackManager.getInstance().callbackToGame("eventCallback", report);
        } catch (Exception e) {
            Log.d("AdjustEventManager", e.getMessage());
        }
    }

    public static void reportAdInfo(String eventName, MaxAd maxAd) {
        // A null ad sends nothing; otherwise all eight properties are put in the map.
        if (maxAd == null) return;
        final Map<String, Object> map = new HashMap<>();
        map.put("label", maxAd.getFormat().getLabel());
        map.put("displayName", maxAd.getFormat().getDisplayName());
        map.put("adUnitId", maxAd.getAdUnitId());
        map.put("networkName", maxAd.getNetworkName());
        map.put("networkPlacement", maxAd.getNetworkPlacement());
        map.put("placement", maxAd.getPlacement());
        map.put("creativeId", maxAd.getCreativeId());
        map.put("revenue", maxAd.getRevenue());
        AdEventReporter.trackEvent(eventName, map);
    }

    public static void reportAdError(String eventName, MaxError maxError) {
        if (maxError == null) return;
        final Map<String, Object> map = new HashMap<>();
        map.put("errorCode", maxError.getCode());
        map.put("message", maxError.getMessage());
        map.put("failureInfo", maxError.getAdLoadFailureInfo());
        AdEventReporter.trackEvent(eventName, map);
    }

    /**
     * An empty name sends nothing. A null or empty map sends the event with no properties;
     * otherwise the map becomes the JSON property object.
     */
    public static void trackEvent(String eventName, Map<String, Object> map) {
        if (TextUtils.isEmpty(eventName)) return;
        if (map == null || map.isEmpty()) {
            SensorsDataAPI.sharedInstance().track(eventName);
        } else {
            JSONObject jsonObject = new JSONObject(map);
            SensorsDataAPI.sharedInstance().track(eventName, jsonObject);
        }
    }
}
