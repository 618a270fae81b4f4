/*
 * Sends ad revenue to Firebase Analytics in three ways: one event per ad impression, a running
 * total that is sent and cleared once it reaches 0.01, and a same-day running total that raises an
 * event each time it passes one of the threshold lines read from a JSON string. The running totals
 * and the day window are kept in AdjustPrefs under fixed keys between calls. Each public method
 * first checks by reflection that the Firebase Analytics class can be loaded, and does nothing if
 * it cannot. The day window is two millisecond timestamps, rebuilt whenever the current time falls
 * outside them.
 */
package com.adjust.android.sdk;

import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.adjust.android.sdk.util.AdjustPrefs;
import com.applovin.mediation.MaxAd;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared reporter; callers reach it through getInstance.
 */
public class TaichiTool {

    private static final TaichiTool INSTANCE = new TaichiTool();

    public static TaichiTool getInstance()  {
        return INSTANCE;
    }

    private TaichiTool() {
    }

    /**
     * Read once, when the singleton is built at class load, so AdjustApplication.appInstance must
     * already be set the first time this class is touched.
     */
    private final Application context = AdjustApplication.appInstance;
    private static final String TAG = "AdjustTaichi";

    /*
     * 汇报总roas
     * Report LTV
     * */
    public void reportTotal(double revenue) {
        if (!firebaseInit()) {
            return;
        }
        // Pending revenue left over from earlier calls that has not yet been sent.
        float ltv = AdjustPrefs.getFloat(context, "TaichiTroasCache");
        ltv += revenue;
        // Example: cached 0.004 plus revenue 0.003 gives 0.007, which is stored; a later 0.005
        // gives 0.012, which is sent as the event value and the cache goes back to 0.
        if (ltv >= 0.01) {
            LogTaichiTroasFirebaseAdRevenueEvent(ltv);
            AdjustPrefs.putFloat(context, "TaichiTroasCache", 0);
        } else {
            AdjustPrefs.putFloat(context, "TaichiTroasCache", ltv);
        }
    }

    private void LogTaichiTroasFirebaseAdRevenueEvent(float ltv) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle params = new Bundle();
        params.putDouble("value", ltv);
        params.putString("currency", "USD");
        firebaseAnalytics.logEvent("Total_Ads_Revenue_001", params);
    }

    /*
     * 每次广告展示后汇报
     * */
    public void reportImpression(MaxAd ad) {
        // No batching here: each impression is sent at once with the ad's own revenue, network
        // name and format.
        boolean firebaseInit = firebaseInit();
        if (!firebaseInit) return;
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle params = new Bundle();
        params.putDouble("value", ad.getRevenue());
        params.putString("currency", "USD");
        params.putString("adNetwork", ad.getNetworkName());
        params.putString("adFormat", ad.getFormat().getDisplayName());
        firebaseAnalytics.logEvent("Ad_Impression_Revenue", params);
    }

    /*
     * 一天cpa汇报
     */
    public void reportThreshold(double revenue) {
        if (!firebaseInit()) {
            return;
        }
        // With no thresholds configured the method returns before touching the daily cache, so
        // that revenue is not added to the day's total.
        String thresholdsJson = AdjustApplication.adRevenueThresholds;
        if (TextUtils.isEmpty(thresholdsJson)) return;
        //将每笔广告价值写到我们的adjust的库中
        float ltv = AdjustPrefs.getFloat(context, "TaichitCPAOnedayAdRevenueCache");
        long onedaystart = AdjustPrefs.getLong(context,"onedaystart");
        long onedayend = AdjustPrefs.getLong(context,"onedayend");
        // Both timestamps at 0 means no window has been stored yet; otherwise a time before the
        // start or after the end means a new day, so the window is rebuilt and the total restarts
        // from 0.
        if (!(onedaystart == 0 && onedayend == 0)) {
            long currentTimeMillis = System.currentTimeMillis();
            if (currentTimeMillis < onedaystart || currentTimeMillis > onedayend) {
                ltvCacheReset(context);
                ltv = 0;
            }
        } else {
            ltvCacheReset(context);
            ltv = 0;
        }

        // The total before and after this revenue is kept so the logger can tell which threshold
        // lines were crossed by this one amount.
        float previousAdsLTV = ltv;
        float currentAdsLTV = (float) (previousAdsLTV + revenue);
        AdjustPrefs.putFloat(context,"TaichitCPAOnedayAdRevenueCache", currentAdsLTV);
        LogTaichiTcpaFirebaseAdRevenueEvent(previousAdsLTV,currentAdsLTV,thresholdsJson);
    }

    /**
     * Stores today's local midnight as the start and the next midnight as the end; it does not
     * clear the revenue cache, the caller zeroes its copy and the later putFloat overwrites it.
     */
    private void ltvCacheReset(Application context) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        AdjustPrefs.putLong(context, "onedaystart", calendar.getTimeInMillis());

        calendar = Calendar.getInstance();
        // Calendar is lenient by default, so hour 24 rolls over to 00:00 of the next day.
        calendar.set(Calendar.HOUR_OF_DAY, 24);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        AdjustPrefs.putLong(context, "onedayend", calendar.getTimeInMillis());
    }

    private void LogTaichiTcpaFirebaseAdRevenueEvent(float previousAdsLTV, float currentAdsLTV, String thresholdsJson) {
        Log.e(TAG, "previousAdsLTV::" + previousAdsLTV
                + ", currentAdsLTV::" + currentAdsLTV);
        try {
            JSONObject thresholds = new JSONObject(thresholdsJson);
            // optDouble gives NaN for a missing key, and every comparison with NaN is false, so a
            // missing threshold never fires.
            double top50 = thresholds.optDouble("top50");
            double top40 = thresholds.optDouble("top40");
            double top30 = thresholds.optDouble("top30");
            double top20 = thresholds.optDouble("top20");
            double top10 = thresholds.optDouble("top10");
            Log.e(TAG, top10 + "::" + top20 + "::" + top30 + "::" + top40 + "::" + top50);

            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            // 判断日增量是否达到特定特定广告收入线
            double[] adsTopLTVs = {top50, top40, top30, top20, top10};
            // Index order maps to event names from top50 to top10. Example: top50=0.1, top40=0.2,
            // previous 0.05, current 0.25 fires both Top50 and Top40 in one call, each with its
            // threshold as the value.
            for (int i = 0, adsTopLTVsLength = adsTopLTVs.length; i < adsTopLTVsLength; i++) {
                double adsTopLTV = adsTopLTVs[i];
                // Strict below before and at or above after, so a line fires only in the call that
                // crosses it, at most once per day window.
                if (previousAdsLTV < adsTopLTV && currentAdsLTV >= adsTopLTV) {
                    String eventName;
                    Bundle params = new Bundle();
                    params.putDouble("value", adsTopLTV);
                    params.putString("currency", "USD");
                    switch (i) {
                        case 0:
                            eventName = "AdLTV_OneDay_Top50Percent";
                            break;
                        case 1:
                            eventName = "AdLTV_OneDay_Top40Percent";
                            break;
                        case 2:
                            eventName = "AdLTV_OneDay_Top30Percent";
                            break;
                        case 3:
                            eventName = "AdLTV_OneDay_Top20Percent";
                            break;
                        default:
                            eventName = "AdLTV_OneDay_Top10Percent";
                    }
                    Log.e(TAG, "TaichiEventName::" + eventName);
                    firebaseAnalytics.logEvent(eventName, params);
                }
            }
        } catch (JSONException e) {
            // On malformed JSON nothing is sent, but the daily total has already been saved by the
            // caller.
            Log.e(TAG, "error::" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the Firebase Analytics class is on the classpath.
     */
    private boolean firebaseInit() {
        boolean hasClass = false;
        try {
            Class.forName("com.google.firebase.analytics.FirebaseAnalytics");
            hasClass = true;
        } catch (ClassNotFoundException ignored) {
        }
        return hasClass;
    }
}
