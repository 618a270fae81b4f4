/*
 * Keeps one shared AppLovin MAX interstitial for the app. initAd builds the ad from adUnitId,
 * wires its lifecycle listener and starts the first load. checkReady tests readiness and showAd
 * shows the ad only when it is ready. Each lifecycle callback reports to Sensors Data through
 * AdEventReporter, and the request, fill, impression, close and click steps also send a JSON event
 * string to the game. Failed loads and closes start a main-thread retry that reloads every five
 * seconds until an ad is ready.
 */
package com.adjust.android.sdk.ads;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.adjust.android.sdk.MainThreadHandler;
import com.adjust.android.sdk.TaichiTool;
import com.adjust.android.sdk.callback.SDKCallbackManager;
import com.adjust.android.sdk.event.AdEventReporter;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import java.util.Date;

public final class InterstitialAdManager {
    private static final String LOG_TAG = "AdjustInterstitialAd";
    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static InterstitialAdManager instance = new InterstitialAdManager();
    public MaxInterstitialAd interstitialAd;
    /**
     * Must be set to a non-empty unit before initAd, otherwise no ad object is created; it is also
     * the media unit id in every reported ad event.
     */
    public String adUnitId = "";
    /**
     * Wall-clock milliseconds of the latest display or close; zero until the first one.
     */
    private long lastShownTime = 0;
    /**
     * Shared state overwritten by each checkReady and showAd call and echoed to the game in the
     * show, close and click callbacks. Those callbacks therefore name the most recent placement
     * passed in.
     */
    public String placement = "";

    private InterstitialAdManager() {
    }

    public static InterstitialAdManager getInstance() {
        return instance;
    }

    /**
     * Must run after adUnitId is set and before checkReady or showAd. A later call replaces the ad
     * object and its listeners with a new one that starts loading again.
     */
    public void initAd(Activity activity) {
        if (TextUtils.isEmpty(adUnitId)) {
            Log.e(LOG_TAG, "unit is is empty");
        } else {
            interstitialAd = new MaxInterstitialAd(adUnitId, activity);
            interstitialAd.setListener(new MaxAdListener() {
                @Override
                public void onAdLoaded(MaxAd maxAd) {
                    // Interstitial ad is ready to be shown. interstitialAd.isReady() will now return 'true'
                    AdEventReporter.getInstance().reportAdInfo("interstitial_onAdLoaded", maxAd);
                    Log.e(LOG_TAG, "onAdLoaded--" + maxAd.getAdUnitId());
                    AdEventReporter.getInstance().reportAdEvent("fill", "inter", adUnitId, maxAd);
                }

                @Override
                public void onAdDisplayed(MaxAd maxAd) {
                    SDKCallbackManager.getInstance().callbackToGame("onInterstitialAdShow", placement);
                    AdEventReporter.getInstance().reportAdInfo("interstitial_onAdDisplayed", maxAd);
                    Log.e(LOG_TAG, "onAdDisplayed--" + maxAd.getAdUnitId());
                    updateLastShownTime();
                    // Starts a Sensors Data timer that the trackTimerEnd call in onAdHidden
                    // closes, so the "InterPlay" event carries how long the ad stayed on screen.
                    SensorsDataAPI.sharedInstance().trackTimerStart("InterPlay");
                    AdEventReporter.getInstance().reportAdEvent("impression", "inter", adUnitId, maxAd);
                    TaichiTool.getInstance().reportImpression(maxAd);
                    // The revenue known at display time goes to both TaichiTool calls.
                    TaichiTool.getInstance().reportThreshold(maxAd.getRevenue());
                    TaichiTool.getInstance().reportTotal(maxAd.getRevenue());
                }

                @Override
                public void onAdHidden(MaxAd maxAd) {
                    // Interstitial ad is hidden. Pre-load the next ad.
                    SDKCallbackManager.getInstance().callbackToGame("onInterstitialAdClose", placement);
                    AdEventReporter.getInstance().reportAdInfo("interstitial_onAdHidden", maxAd);
                    Log.e(LOG_TAG, "onAdHidden--" + maxAd.getAdUnitId());
                    // Starts the next load right away; the retry posted after it checks readiness
                    // five seconds later and keeps reloading until an ad is ready.
                    if (interstitialAd != null) {
                        interstitialAd.loadAd();
                        scheduleRetry();
                    }
                    updateLastShownTime();
                    SensorsDataAPI.sharedInstance().trackTimerEnd("InterPlay");
                    AdEventReporter.getInstance().reportAdEvent("close", "inter", adUnitId, maxAd);
                }

                @Override
                public void onAdClicked(MaxAd maxAd) {
                    SDKCallbackManager.getInstance().callbackToGame("onInterstitialAdClicked", placement);
                    AdEventReporter.getInstance().reportAdInfo("interstitial_onAdClicked", maxAd);
                    Log.e(LOG_TAG, "onAdClicked--" + maxAd.getAdUnitId());
                    AdEventReporter.getInstance().reportAdEvent("click", "inter", adUnitId, maxAd);
                }

                @Override
                public void onAdLoadFailed(String s, MaxError maxError) {
                    // Interstitial ad failed to load
                    if (maxError != null) {
                        AdEventReporter.getInstance().reportAdError("interstitial_onAdLoadFailed", maxError);
                        Log.e(LOG_TAG, "onAdLoadFailed--" + s + "::" + maxError.getCode() + "::" + maxError.getMessage() + "::" + maxError.getAdLoadFailureInfo());
                    }
                    // Runs even when maxError is null, so every failed load leads to another check
                    // and load five seconds later.
                    scheduleRetry();
                }

                // A display failure only reports the error; no reload or retry is started here.
                @Override
                public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
                    // Interstitial ad failed to display
                    if (maxError != null) {
                        AdEventReporter.getInstance().reportAdError("interstitial_onAdDisplayFailed", maxError);
                        Log.e(LOG_TAG, "onAdDisplayFailed--" + maxAd.getAdUnitId() + ":::" + maxError.getCode() + ":::" + maxError.getMessage() + "::" + maxError.getAdLoadFailureInfo());
                    }
                }
            });
            interstitialAd.loadAd();
            // The initial request is reported after loadAd and with no ad object, so the event
            // carries only the base fields.
            AdEventReporter.getInstance().reportAdEvent("request", "inter", adUnitId, null);
        }
        // Also reached when adUnitId was empty, in which case the revenue listener is attached
        // only if an ad object already exists.
        if (interstitialAd == null) {
            return;
        }
        interstitialAd.setRevenueListener(new MaxAdRevenueListener() {
            @Override
            public void onAdRevenuePaid(MaxAd maxAd) {
                //当有广告收入时触发，maxAd中包含收入等信息，该接口可获取收入数据进行埋点上报
                Log.e(LOG_TAG, "onAdRevenuePaid:" + maxAd.getAdUnitId());
                AdEventReporter.getInstance().reportAdInfo("interstitial_onAdRevenuePaid", maxAd);
            }
        });
    }

    /**
     * Reports a request event and then returns readiness; when the ad is not ready, checkReady
     * also starts a load.
     */
    private boolean requestAd(String placement) {
        AdEventReporter.getInstance().reportAdEvent("request", "inter", adUnitId, null);
        return checkReady(placement);
    }

    /**
     * When the ad is not ready, checkReady has started a load and this returns without showing
     * anything or notifying the game.
     */
    private void showAd(String placement) {
        this.placement = placement;
        if (checkReady(placement)) {
            interstitialAd.showAd();
        }
    }

    /**
     * Returns true only when the ad exists and is ready. When it exists but is not ready, it
     * starts a load as a side effect, so repeated calls keep loading. It returns false without
     * loading when initAd has not created an ad.
     */
    public boolean checkReady(String placement) {
        this.placement = placement;
        if (interstitialAd == null) {
            return false;
        }
        if (interstitialAd.isReady()) {
            return true;
        } else {
            interstitialAd.loadAd();
            return false;
        }
    }

    private long getLastShownTime() {
        return lastShownTime;
    }

    public void updateLastShownTime() {
        lastShownTime = new Date().getTime();
    }

    private InterstitialAdManager setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
        return this;
    }

    // Keeps reloading every 5 seconds until an ad is ready
    final Runnable retryRunnable = () -> {
        // Each run calls checkReady with the current placement, which starts a load when the ad is
        // not ready, and then reposts itself. The chain stops only when checkReady returns true or
        // cancelRetry removes it.
        if (!checkReady(InterstitialAdManager.this.placement)) {
            scheduleRetry();
        }
    };

    /**
     * Removing the pending copy before posting keeps at most one retry queued. The load-failed and
     * hidden callbacks each restart the five-second delay instead of stacking runs.
     */
    void scheduleRetry() {
        MainThreadHandler.getMainHandler().removeCallbacks(retryRunnable);
        MainThreadHandler.getMainHandler().postDelayed(retryRunnable, 5 * 1000);
    }

    /**
     * Removes any queued retry, which ends the reload chain.
     */
    private void cancelRetry() {
        MainThreadHandler.getMainHandler().removeCallbacks(retryRunnable);
    }

}
