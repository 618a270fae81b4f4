/*
 * Static entry points that a game calls to check and show rewarded, interstitial and banner ads,
 * to report events to the ad event reporter and to Umeng's MobclickAgent, and to pass payment,
 * store and web requests on to their managers. Most methods log the call and then delegate to a
 * singleton manager. The rewarded-ad check also keeps a miss counter in two static fields. With
 * the reward-on-error option on, three quick misses in a row grant the reward through a game
 * callback.
 */
package com.adjust.android.sdk;

import android.text.TextUtils;
import android.util.Log;

import com.adjust.android.sdk.ads.BannerAdManager;
import com.adjust.android.sdk.ads.InterstitialAdManager;
import com.adjust.android.sdk.ads.RewardedAdManager;
import com.adjust.android.sdk.callback.SDKCallbackManager;
import com.adjust.android.sdk.event.AdEventReporter;
import com.adjust.android.sdk.event.UmEventReporter;
import com.adjust.android.sdk.model.ConfigBean;
import com.adjust.android.sdk.pay.GooglePayManager;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class AdjustPlugin{
	private static final String TAG = "AdjustPlugin";
	/**
	 * Time of the last failed rewarded check, paired with count below; zero means no miss run is
	 * in progress.
	 */
	private static long lastMissTime;
	private static int count;
	public static boolean gameInit = false;

	public static void init(String gameObject) {
		// The flag is set before CoreSDK is told, so it already reads true during that
		// notification.
		gameInit = true;
		CoreSDK.getInstance().gameInitSuccess();
	}

	/**
	 * 是否存在激励广告
	 * @param placement 广告入口
	 */
	public static boolean hasRewardedVideoAd(String placement) {
		AdEventReporter.getInstance().reportEventOnce("PayPal_impression");
		AdEventReporter.getInstance().reportEventOnce("PayPal_click");
		Map<String, Object> param = new HashMap<>();
		// param is filled only for a non-empty placement, so the later ClickNoReward event is sent
		// only when an entry point was given.
		if (!TextUtils.isEmpty(placement)) {
			param.put("gameEntry", placement);
			AdEventReporter.getInstance().trackEvent("click_reward", param);
		}
		Log.v(TAG, "hasRewardedVideoAd::" + placement);
		RewardedAdManager manager = RewardedAdManager.getInstance();
		AdEventReporter.getInstance().reportAdEvent("request", "video", manager.adUnitId, null);
		boolean ready = manager.isReadyToShow(placement);
		if (!ready) {
			if (!param.isEmpty()) {
				AdEventReporter.getInstance().trackEvent("ClickNoReward", param);
			}
			// Each miss within 10 seconds of the previous miss (not the first) adds one. For
			// example, misses at 0s, 4s and 8s give counts of 1, 2 and 3, which fires onReward and
			// resets both fields. A miss at 0s and then one at 12s restarts the count at 1.
			if (ConfigBean.getConfig().getProject().isRewardOnError()) {
				if (lastMissTime == 0) {
					count = 1;
					lastMissTime = System.currentTimeMillis();
				} else {
					long elapsed = System.currentTimeMillis() - lastMissTime;
					if (elapsed < 10000) {
						count++;
						lastMissTime = System.currentTimeMillis();
					} else {
						count = 1;
						lastMissTime = System.currentTimeMillis();
					}
				}
				if (count == 3) {
					SDKCallbackManager.getInstance().callbackToGame("onReward", placement);
					count = 0;
					lastMissTime = 0;
				}
			}
		} else {
			// A ready ad clears count but leaves lastMissTime. A following miss within 10 seconds
			// therefore raises count from 0 to 1, which is the same as a fresh start.
			count = 0;
		}
		return ready;
	}

	/**
	 * 显示激励广告
	 * @param placement 广告入口
	 */
	public static void showRewardedVideoAd(String placement) {
		Log.v(TAG, "showRewardedVideoAd::" + placement);
		// Readiness is checked again after placement is stored on the manager. The show happens
		// only if both checks pass.
		if (RewardedAdManager.getInstance().isReadyToShow(placement)) {
			AdEventReporter.getInstance().reportEventOnce("PayPal_reward_show");
			RewardedAdManager manager = RewardedAdManager.getInstance();
			manager.placement = placement;
			if (manager.isReadyToShow(placement)) {
				manager.rewardedAd.showAd();
			}
		}
	}

	/**
	 * 是否存在插屏广告
	 */
	public static boolean hasInterstitialAd(String placement) {
		Log.v(TAG, "hasInterstitialAd::" + placement);
		InterstitialAdManager instance = InterstitialAdManager.getInstance();
		AdEventReporter.getInstance().reportAdEvent("request", "inter", instance.adUnitId, null);
		return instance.checkReady(placement);
	}

	/**
	 * 显示插屏广告
	 */
	public static void showInterstitialAd(String placement) {
		Log.v(TAG, "showInterstitialAd::" + placement);
		InterstitialAdManager instance = InterstitialAdManager.getInstance();
		// Unlike the rewarded path, placement is stored even when no interstitial is ready.
		instance.placement = placement;
		if (instance.checkReady(placement)) {
			instance.interstitialAd.showAd();
		}
	}

	/**
	 * 显示banner
	 */
	public static void showBannerAd(int location) {
		Log.v(TAG, "showBannerAd::" + location);
		BannerAdManager manager = BannerAdManager.getInstance();
		// closed is cleared before displayBanner, so the banner counts as not closed when it is
		// displayed; location is only logged.
		manager.closed = false;
		manager.displayBanner(false);
	}

	/**
	 * 移除banner
	 */
	public static void dismissBannerAd() {
		Log.v(TAG, "dismissBannerAd");
		BannerAdManager.getInstance().hideBanner();
	}

	/**
	 * 定制事件
	 */
	public static void logEvent(String eventName) {
		Log.v(TAG, "logEvent::" + eventName);
		// This report runs before the Umeng checks, so it still happens when no application is set
		// or the name is filtered below.
		AdEventReporter.getInstance().reportEventOnce(eventName);
		UmEventReporter um = UmEventReporter.getInstance();
		if (um.application == null) {
			return;
		}
		// 过滤掉多余的打点
		switch (eventName) {
			case "Paypal_client_open":
			case "Paypal_homepage":
			case "PayPal_impression":
				return;
		}
		MobclickAgent.onEvent(um.application, eventName);    // 友盟打点
		Log.d("AdjustUMEvent", eventName);
	}

	public static void logEventStatus(String eventName,String result) {
		Log.v(TAG, "logEventStatus::" + eventName + "::" + result);
		Map<String, Object> param = new HashMap<>();
		// The event name is also used as the parameter key, with result as its value.
		param.put(eventName, result);
		AdEventReporter.getInstance().trackEvent(eventName, param);

		UmEventReporter um = UmEventReporter.getInstance();
		if (um.application == null) {
			return;
		}
		// Empty values block only the Umeng call; trackEvent above has already received them.
		if (TextUtils.isEmpty(eventName) || TextUtils.isEmpty(result)) {
			return;
		}
        MobclickAgent.onEvent(um.application, eventName, result);  // 友盟打点
        Log.d("AdjustUMEvent", eventName + "::" + result);
	}

	public static void logEventNormal(String eventType,String param) {
		Log.v(TAG, "logEventNormal::" + eventType + "::" + param);
		// Events of this type reach neither reporter.
		if ("newbyear_lib_ver".equals(eventType)) {
			return;
		}
		try {
			Gson gson = new Gson();
			// Gson parses into a raw HashMap, so JSON numbers arrive as Double. Malformed JSON
			// throws before either report, and the exception is only printed.
			HashMap<String, Object> map = gson.fromJson(param, HashMap.class);
			AdEventReporter.getInstance().trackEvent(eventType, map);
			Log.v(TAG, "logUM::" + eventType + "::" + param);
			UmEventReporter.getInstance().reportEventWithParams(eventType, map);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * This overload reports only to the ad event reporter and never to Umeng.
	 */
	public static void logEventNormal(String eventName, Map<String, Object> param) {
		Log.v(TAG, "logEventNormal");
		AdEventReporter.getInstance().trackEvent(eventName, param);
	}

	// 支付相关
	public static void doPay(String productId) {
		Log.v(TAG, "doPay::" + productId);
		// A purchase starts by fetching the product from the pay manager rather than by a direct
		// buy call.
		GooglePayManager.getInstance().getProduct(productId);
	}

	public static void doSub(String productId) {
		Log.v(TAG, "doSub::" + productId);
		GooglePayManager.getInstance().doSub(productId);
	}

	public static void purchaseComplete(String orderId) {
		Log.v(TAG, "purchaseComplete::" + orderId);
		GooglePayManager.getInstance().completePurchase(orderId);
	}

	public static void queryIncomplete() {
		Log.v(TAG, "queryIncomplete");
		GooglePayManager.getInstance().doCheck();
	}

	public static boolean getSubsAvailable() {
		return GooglePayManager.getInstance().subsAvailable();
	}

	public static void toStore() {
		Log.v(TAG, "toStore");
		CoreSDK.getInstance().toStore();
	}

	public static void showADDebug(){
		CoreSDK.getInstance().showADDebug();
	}

	public static void Jump(String url) {
		Log.v(TAG, "Jump::" + url);
		CoreSDK.getInstance().jumpWeb(url);
	}

	public static void setLogDebug(boolean enable) {
		Log.v(TAG, "setLogDebug");
	}

	public static void reportError(String msg) {
		Log.v(TAG, "reportError::" + msg);
	}

	public static void gameLog(String s) {
		Log.v(TAG, s);
	}
}
