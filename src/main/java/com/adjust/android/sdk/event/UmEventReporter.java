/*
 * Forwards analytics events to Umeng's MobclickAgent using the Application held by the singleton.
 * Each method does nothing until that application is set. reportEventWithParams turns every map
 * value into its string form before sending, because the Umeng call used there takes string
 * values.
 */
package com.adjust.android.sdk.event;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class UmEventReporter {
    private static UmEventReporter instance = null;
    private static final String LOG_TAG = "AdjustUMEvent";

    private final String clientOpenEvent = "Paypal_client_open";
    private final String homepageEvent = "Paypal_homepage";
    private final String impressionEvent = "PayPal_impression";

    public Application application;

    private UmEventReporter() {
    }

    public static UmEventReporter getInstance() {
        if (instance == null) {
            synchronized (UmEventReporter.class) {
                if (instance == null) {
                    instance = new UmEventReporter();
                }
            }
        }
        return instance;
    }

    private void setApplication(Application application) {
        this.application = application;
    }

    /**
     * The three listed names are dropped here, and any other name is sent and logged. Unlike the
     * other methods, an empty name is not filtered.
     */
    private void reportEvent(String eventName) {
        if (application == null) return;
        switch (eventName) {
            case clientOpenEvent:
            case homepageEvent:
            case impressionEvent:
                return;
        }
        MobclickAgent.onEvent(application, eventName);
        Log.d(LOG_TAG, eventName);
    }

    /**
     * Sends nothing when the application is unset or when the name or value is empty.
     */
    private void reportEventWithValue(String eventName, String value) {
        if (application == null) return;
        if (TextUtils.isEmpty(eventName)) return;
        if (TextUtils.isEmpty(value)) return;
        MobclickAgent.onEvent(application, eventName, value);
        Log.d(LOG_TAG, eventName + "::" + value);
    }

    public void reportEventWithParams(String eventName, Map<String, Object> map) {
        if (application == null) return;
        if (TextUtils.isEmpty(eventName)) return;
        if (map == null || map.isEmpty()) {
            MobclickAgent.onEvent(application, eventName);
        } else {
            Map<String, String> tempMap = new HashMap<>();
            Set<Map.Entry<String, Object>> entrySet = map.entrySet();
            for (Map.Entry<String, Object> entry : entrySet) {
                // Concatenating with an empty string turns a revenue of 0.5 into "0.5" and a null
                // value into the text "null".
                tempMap.put(entry.getKey(), "" + entry.getValue());
            }
            MobclickAgent.onEvent(application, eventName, tempMap);
        }
    }


}
