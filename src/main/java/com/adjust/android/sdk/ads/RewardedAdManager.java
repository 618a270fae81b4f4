/*
 * Loads and shows rewarded video ads through AppLovin MAX behind a singleton, forwarding their
 * events to the game and to analytics. loadRewardedAd needs adUnitId set first; it creates the ad,
 * installs a listener, starts the first load and starts a retry loop. The retry task runs on the
 * main handler every 5 s and calls isReadyToShow, which triggers another load whenever the ad is
 * not ready. onAdLoaded cancels the loop, while a load failure or closing the ad restarts it. The
 * placement string is shared state: isReadyToShow overwrites it, and the game callbacks send it
 * back so the game can tell which request an event belongs to.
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
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

public final class RewardedAdManager {
    private static final String LOG_TAG = "AdjustRewardedAd";
    private static RewardedAdManager INSTANCE = new RewardedAdManager();
    public String adUnitId = "";
    /**
     * Echoed to the game in the start, reward, close and click callbacks, holding whatever value
     * the most recent isReadyToShow call stored.
     */
    public String placement = "";
    public MaxRewardedAd rewardedAd;

    private RewardedAdManager() {

    }

    public static RewardedAdManager getInstance() {
        return INSTANCE;
    }

    public void loadRewardedAd(final Activity activity) {
        if (TextUtils.isEmpty(adUnitId)) {
            Log.e(LOG_TAG, "unit is is empty");
        } else {
            // The ad object is kept in rewardedAd, which isReadyToShow, showAd and the listener
            // read later.
            rewardedAd = MaxRewardedAd.getInstance(adUnitId, activity);
            rewardedAd.setListener(new MaxRewardedAdListener() {
                @Override
                public void onRewardedVideoStarted(MaxAd maxAd) {
                    SDKCallbackManager.getInstance().callbackToGame("onRewardedVideoAdPlayStart", placement);
                    AdEventReporter.getInstance().reportAdInfo("reward_onRewardedVideoStarted", maxAd);
                    Log.e(LOG_TAG, "onRewardedVideoStarted--" + maxAd.getAdUnitId());
                    // This timer is ended in onAdHidden, so Sensors records the time from video
                    // start to close as the VideoPlay duration.
                    SensorsDataAPI.sharedInstance().trackTimerStart("VideoPlay");
                    AdEventReporter.getInstance().reportAdEvent("impression", "video", adUnitId, maxAd);
                }

                @Override
                public void onRewardedVideoCompleted(MaxAd maxAd) {
                    AdEventReporter.getInstance().reportAdInfo("reward_onRewardedVideoCompleted", maxAd);
                    Log.e(LOG_TAG, "onRewardedVideoCompleted--" + maxAd.getAdUnitId());
                }

                @Override
                public void onUserRewarded(MaxAd maxAd, MaxReward maxReward) {
                    // The game is told about the reward here, separately from
                    // onRewardedVideoCompleted, which only reports and logs.
                    SDKCallbackManager.getInstance().callbackToGame("onReward", placement);
                    AdEventReporter.getInstance().reportAdInfo("reward_onUserRewarded", maxAd);
                    // Goes through reportEventOnce, unlike the per-ad reports around it.
                    AdEventReporter.getInstance().reportEventOnce("PayPal_reward_success");
                    Log.e(LOG_TAG, "onUserRewarded--" + maxAd.getAdUnitId());
                    AdEventReporter.getInstance().reportAdEvent("reward", "video", adUnitId, maxAd);
                }

                @Override
                public void onAdLoaded(MaxAd maxAd) {
                    AdEventReporter.getInstance().reportAdInfo("reward_onAdLoaded", maxAd);
                    Log.e(LOG_TAG, "onAdLoaded--" + maxAd.getAdUnitId());
                    // A loaded ad needs no more polling, so the pending 5 s check is removed.
                    cancelRetry();
                    AdEventReporter.getInstance().reportAdEvent("fill","video", adUnitId, maxAd);
                }

                @Override
                public void onAdDisplayed(MaxAd maxAd) {
                    AdEventReporter.getInstance().reportAdInfo("reward_onAdDisplayed", maxAd);
                    Log.e(LOG_TAG, "onAdDisplayed--" + maxAd.getAdUnitId());
                    TaichiTool.getInstance().reportImpression(maxAd);
                    TaichiTool.getInstance().reportThreshold(maxAd.getRevenue());
                    TaichiTool.getInstance().reportTotal(maxAd.getRevenue());
                }

                @Override
                public void onAdHidden(MaxAd maxAd) {
                    SDKCallbackManager.getInstance().callbackToGame("onRewardedVideoAdClosed", placement);
                    AdEventReporter.getInstance().reportAdInfo("reward_onAdHidden", maxAd);
                    Log.e(LOG_TAG, "onAdHidden--" + maxAd.getAdUnitId());
                    // 广告关闭之后
                    if (rewardedAd != null) {
                        rewardedAd.loadAd();
                        scheduleRetry();
                    }
                    SensorsDataAPI.sharedInstance().trackTimerEnd("VideoPlay");
                }

                @Override
                public void onAdClicked(MaxAd maxAd) {
                    SDKCallbackManager.getInstance().callbackToGame("onRewardedVideoAdPlayClicked", placement);
                    AdEventReporter.getInstance().reportAdInfo("reward_onAdClicked", maxAd);
                    Log.e(LOG_TAG, "onAdClicked--" + maxAd.getAdUnitId());
                    AdEventReporter.getInstance().reportAdEvent("click", "video", adUnitId, maxAd);
                }

                @Override
                public void onAdLoadFailed(String s, MaxError maxError) {
                    if (maxError != null) {
                        AdEventReporter.getInstance().reportAdError("reward_onAdLoadFailed", maxError);
                        Log.e(LOG_TAG, "onAdLoadFailed--" + s + "::"
                                + maxError.getCode() + "::"
                                + maxError.getMessage() + "::"
                                + maxError.getAdLoadFailureInfo());
                    }
                    // Retrying is left to retryTask: within 5 s it calls isReadyToShow, which
                    // issues loadAd again while no ad is ready.
                    scheduleRetry();
                }

                @Override
                public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
                    if (maxError != null) {
                        AdEventReporter.getInstance().reportAdError("reward_onAdDisplayFailed", maxError);
                        Log.e(LOG_TAG, "onAdDisplayFailed--" + maxAd.getAdUnitId() + ":::"
                                + maxError.getCode() + ":::"
                                + maxError.getMessage() + "::"
                                + maxError.getAdLoadFailureInfo());
                    }
                }
            });
            rewardedAd.loadAd();
            // Polling starts together with the first load; onAdLoaded cancels it if the load
            // succeeds.
            scheduleRetry();
            AdEventReporter.getInstance().reportAdEvent("request", "video", adUnitId, null);
        }
        // With an empty unit id and no earlier ad there is nothing to attach a revenue listener
        // to.
        if (rewardedAd == null) {
            return;
        }
        rewardedAd.setRevenueListener(new MaxAdRevenueListener() {
            @Override
            public void onAdRevenuePaid(MaxAd maxAd) {
                Log.e(LOG_TAG, "onAdRevenuePaid:" + maxAd.getAdUnitId());
                AdEventReporter.getInstance().reportAdInfo("reward_onAdRevenuePaid", maxAd);
            }
        });
    }

    /**
     * Counts a request event before checking readiness, matching the request reported by
     * loadRewardedAd.
     */
    private boolean requestAndShowAd(final String place) {
        AdEventReporter.getInstance().reportAdEvent("request", "video", adUnitId, null);
        return isReadyToShow(place);
    }
    /**
     * Besides answering, this records place as the current placement and, when an ad exists but is
     * not ready, starts another load, so calling it has side effects.
     */
    public boolean isReadyToShow(final String place) {
        this.placement = place;
        if (rewardedAd == null) {
            return false;
        }
        if (rewardedAd.isReady()) {
            return true;
        }
        rewardedAd.loadAd();
        return false;
    }
    /**
     * Shows the ad only if one is loaded; otherwise the readiness check has already started a load
     * and nothing is shown.
     */
    private void showAd(final String place) {
        this.placement = place;
        if (isReadyToShow(place)) {
            rewardedAd.showAd();
        }
    }
    private RewardedAdManager setAdUnitId(final String unitId) {
        adUnitId = unitId;
        return this;
    }

    //retry 在 onAdLoaded 回调前每 5s 检查一次广告是否就绪
    private final Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            // When the ad is not ready, including when rewardedAd is null, the task reschedules
            // itself, so it keeps running every 5 s until an ad is ready or cancelRetry removes
            // it.
            if (!isReadyToShow(placement)) {
                scheduleRetry();
            }
        }
    };

    public void scheduleRetry() {
        // Removing the pending task first keeps at most one retry queued, however often this is
        // called.
        cancelRetry();
        // 5000 ms delay on the main thread handler.
        MainThreadHandler.getMainHandler().postDelayed(retryTask, 5000);
    }

    /**
     * Removes every pending post of retryTask from the main handler; calling it when nothing is
     * queued has no effect.
     */
    void cancelRetry() {
        MainThreadHandler.getMainHandler().removeCallbacks(retryTask);
    }
}
