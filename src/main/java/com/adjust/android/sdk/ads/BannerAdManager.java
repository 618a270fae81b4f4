/*
 * Manages a single AppLovin MAX banner view that is shared through an eagerly created singleton.
 * createBanner must run before any display call: it stores the activity and container, builds and
 * loads the view with a listener that reports each ad event, and works out the banner size. The
 * listener's load callbacks set the shared loading flag, and displayBanner reads it on the UI
 * thread to either hide the view or show it and attach it once to the container. The closed flag
 * is cleared by showBanner and set by hideBanner, and it decides whether a later onAdLoaded shows
 * the banner by itself.
 */
package com.adjust.android.sdk.ads;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.adjust.android.sdk.TaichiTool;
import com.adjust.android.sdk.callback.SDKCallbackManager;
import com.adjust.android.sdk.event.AdEventReporter;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;

public final class BannerAdManager {
    private static final String LOG_TAG = "AdjustBannerAd";
    /**
     * Created when the class loads, so getInstance always returns this same object and every
     * caller shares its fields.
     */
    private static BannerAdManager INSTANCE = new BannerAdManager();
    /**
     * Set by createBanner; displayBanner and hideBanner post their view changes to this activity's
     * UI thread.
     */
    public Activity activity = null;
    /**
     * May be null, in which case displayBanner adds the view to the activity's content instead.
     */
    public ViewGroup container = null;
    public String adUnitId = "";
    /**
     * Replaced each time createBanner or loadBanner builds a view for a non-empty adUnitId.
     */
    public MaxAdView adView;
    /**
     * Pixel height computed in createBanner and used as the layout height when the view is
     * attached.
     */
    public int adHeight;
    public int screenWidth;
    /**
     * True means displayBanner hides the view; it is cleared when a view is built or loaded and
     * set again on a load failure.
     */
    public boolean loading = true;
    //默认关闭状态 手动显示参数 设置为false 这样在加载广告回调后会自动显示广告
    public boolean closed = true;

    private BannerAdManager() {
    }

    public static BannerAdManager getInstance() {
        return INSTANCE;
    }
    /**
     * Stores the activity and container, then builds a view. Empty adUnitId only logs, so adView
     * keeps its earlier value, and without one no revenue listener is attached.
     */
    public void createBanner(Activity activity, ViewGroup container) {
        this.activity = activity;
        this.container = container;
        //开始加载广告
        if (TextUtils.isEmpty(adUnitId)) {
            Log.e(LOG_TAG, "unit is is empty");
        } else {
            // Cleared before the load finishes, so a displayBanner call made before onAdLoaded
            // still makes the view visible and attaches it.
            loading = false;
            adView = new MaxAdView(adUnitId, this.activity);
            adView.setListener(new MaxAdViewAdListener() {
                @Override
                public void onAdExpanded(final MaxAd maxAd) {
                    Log.e(LOG_TAG, "onAdExpanded:" + maxAd.getAdUnitId());
                    AdEventReporter.getInstance().reportAdInfo("banner_onAdExpanded", maxAd);
                }

                @Override
                public void onAdCollapsed(final MaxAd maxAd) {
                    Log.e(LOG_TAG, "onAdCollapsed:" + maxAd.getAdUnitId());
                    AdEventReporter.getInstance().reportAdInfo("banner_onAdCollapsed", maxAd);
                }

                @Override
                public void onAdLoaded(final MaxAd maxAd) {
                    Log.e(LOG_TAG, "onAdLoaded--" + maxAd.getAdUnitId());
                    // Only when showBanner has cleared closed does a finished load attach and show
                    // the view; silence is true here, so no onBannerShow callback is sent.
                    loading = false;
                    if (!closed) {
                        displayBanner(true);
                    }
                }

                //广告拉取错误 onAdLoadFailed 中 loading 设置为 true 后 对应 displayBanner 方法中直接 adView gone
                @Override
                public void onAdLoadFailed(final String adUnitId, final MaxError maxError) {
                    // A null error skips the report and the log, but loading is still set so the
                    // view stays hidden.
                    if (maxError != null) {
                        AdEventReporter.getInstance().reportAdError("banner_onAdLoadFailed", maxError);
                        Log.e(LOG_TAG, "load_failed--" + adUnitId + "::" + maxError.getCode()
                                + "::" + maxError.getMessage()
                                + "::" + maxError.getAdLoadFailureInfo());
                    }
                    loading = true;
                }

                //广告显示
                @Override
                public void onAdDisplayed(final MaxAd maxAd) {
                    AdEventReporter.getInstance().reportAdInfo("banner_onAdDisplayed", maxAd);
                    Log.e(LOG_TAG, "onAdDisplayed:" + maxAd.getAdUnitId());
                    // Each displayed impression and its revenue are passed to TaichiTool three
                    // times: as an impression, against a threshold and into a running total.
                    TaichiTool.getInstance().reportImpression(maxAd);
                    TaichiTool.getInstance().reportThreshold(maxAd.getRevenue());
                    TaichiTool.getInstance().reportTotal(maxAd.getRevenue());
                }

                //广告收起
                @Override
                public void onAdHidden(final MaxAd maxAd) {
                    AdEventReporter.getInstance().reportAdInfo("banner_onAdHidden", maxAd);
                    Log.e(LOG_TAG, "onAdHidden:" + maxAd.getAdUnitId());
                    // Routes through hideBanner, so the game gets onBannerClose and closed becomes
                    // true.
                    hideBanner();
                }

                //广告点击
                @Override
                public void onAdClicked(final MaxAd maxAd) {
                    AdEventReporter.getInstance().reportAdInfo("banner_onAdClicked", maxAd);
                    Log.e(LOG_TAG, "onAdClicked:" + maxAd.getAdUnitId());
                    SDKCallbackManager.getInstance().callbackToGame("onBannerClicked", "");
                }

                @Override
                public void onAdDisplayFailed(final MaxAd maxAd, final MaxError maxError) {
                    if (maxError != null) {
                        AdEventReporter.getInstance().reportAdError("banner_onAdDisplayFailed", maxError);
                        Log.e(LOG_TAG, "onAdDisplayFailed:" + maxAd.getAdUnitId()
                                + "::" + maxError.getCode()
                                + "::" + maxError.getMessage()
                                + "::" + maxError.getWaterfall());
                    }
                }
            });
            // The load runs asynchronously; its result arrives later through onAdLoaded or
            // onAdLoadFailed.
            adView.loadAd();
        }
        //广告收益
        if (adView != null) {
            adView.setRevenueListener(new MaxAdRevenueListener() {
                @Override
                public void onAdRevenuePaid(final MaxAd maxAd) {
                    Log.e(LOG_TAG, "onAdRevenuePaid:" + maxAd.getAdUnitId());
                    AdEventReporter.getInstance().reportAdInfo("banner_onAdRevenuePaid", maxAd);
                }
            });
        }
        // Stretch to the width of the screen for banners to be fully functional
        screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // Get the adapter's recommended height for the banner and set it to the AdView
        adHeight = AppLovinSdkUtils.dpToPx(activity, AppLovinSdkUtils.isTablet(activity) ? 90 : 50);
    }

    /**
     * Rebuilds and reloads the view the same way createBanner does, using the activity stored by
     * an earlier createBanner call, but leaves screenWidth and adHeight unchanged.
     */
    private void loadBanner() {
        if (TextUtils.isEmpty(adUnitId)) {
            Log.e(LOG_TAG, "unit is is empty");
        } else {
            loading = false;
            adView = new MaxAdView(adUnitId, activity);
            adView.setListener(new MaxAdViewAdListener() {
                @Override
                public void onAdExpanded(final MaxAd maxAd) {
                    Log.e(LOG_TAG, "onAdExpanded:" + maxAd.getAdUnitId());
                    AdEventReporter.getInstance().reportAdInfo("banner_onAdExpanded", maxAd);
                }

                @Override
                public void onAdCollapsed(final MaxAd maxAd) {
                    Log.e(LOG_TAG, "onAdCollapsed:" + maxAd.getAdUnitId());
                    AdEventReporter.getInstance().reportAdInfo("banner_onAdCollapsed", maxAd);
                }

                @Override
                public void onAdLoaded(final MaxAd maxAd) {
                    Log.e(LOG_TAG, "onAdLoaded--" + maxAd.getAdUnitId());
                    loading = false;
                    if (!closed) {
                        displayBanner(true);
                    }
                }

                //广告拉取错误 onAdLoadFailed 中 loading 设置为 true 后 对应 displayBanner 方法中直接 adView gone
                @Override
                public void onAdLoadFailed(final String adUnitId, final MaxError maxError) {
                    if (maxError != null) {
                        AdEventReporter.getInstance().reportAdError("banner_onAdLoadFailed", maxError);
                        Log.e(LOG_TAG, "load_failed--" + adUnitId + "::" + maxError.getCode()
                                + "::" + maxError.getMessage()
                                + "::" + maxError.getAdLoadFailureInfo());
                    }
                    loading = true;
                }

                @Override
                public void onAdDisplayed(final MaxAd maxAd) {
                    AdEventReporter.getInstance().reportAdInfo("banner_onAdDisplayed", maxAd);
                    Log.e(LOG_TAG, "onAdDisplayed:" + maxAd.getAdUnitId());
                    TaichiTool.getInstance().reportImpression(maxAd);
                    TaichiTool.getInstance().reportThreshold(maxAd.getRevenue());
                    TaichiTool.getInstance().reportTotal(maxAd.getRevenue());
                }

                @Override
                public void onAdHidden(final MaxAd maxAd) {
                    AdEventReporter.getInstance().reportAdInfo("banner_onAdHidden", maxAd);
                    Log.e(LOG_TAG, "onAdHidden:" + maxAd.getAdUnitId());
                    hideBanner();
                }

                @Override
                public void onAdClicked(final MaxAd maxAd) {
                    AdEventReporter.getInstance().reportAdInfo("banner_onAdClicked", maxAd);
                    Log.e(LOG_TAG, "onAdClicked:" + maxAd.getAdUnitId());
                    SDKCallbackManager.getInstance().callbackToGame("onBannerClicked", "");
                }

                @Override
                public void onAdDisplayFailed(final MaxAd maxAd, final MaxError maxError) {
                    if (maxError != null) {
                        AdEventReporter.getInstance().reportAdError("banner_onAdDisplayFailed", maxError);
                        Log.e(LOG_TAG, "onAdDisplayFailed:" + maxAd.getAdUnitId()
                                + "::" + maxError.getCode()
                                + "::" + maxError.getMessage()
                                + "::" + maxError.getWaterfall());
                    }
                }
            });
            adView.loadAd();
        }
        // With an empty unit id and no earlier view there is nothing to attach a revenue listener
        // to.
        if (adView == null) {
            return;
        }
        adView.setRevenueListener(new MaxAdRevenueListener() {
            @Override
            public void onAdRevenuePaid(final MaxAd maxAd) {
                Log.e(LOG_TAG, "onAdRevenuePaid:" + maxAd.getAdUnitId());
                AdEventReporter.getInstance().reportAdInfo("banner_onAdRevenuePaid", maxAd);
            }
        });
    }

    private boolean hasActivity() {
        return (this.activity != null);
    }

    /**
     * Clearing closed first means that a load finishing later also shows the banner through
     * onAdLoaded.
     */
    private void showBanner() {
        closed = false;
        displayBanner(false);
    }

    /**
     * Does nothing until createBanner has set an activity and built a view; silence set to true
     * suppresses the onBannerShow callback.
     */
    public void displayBanner(final boolean silence) {
        if (adView != null && hasActivity()) {
            if (loading) {
                // Both branches post to the UI thread because view visibility and hierarchy may
                // only be changed there.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adView.setVisibility(View.GONE);
                    }
                });
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adView.setVisibility(View.VISIBLE);
                        // 如果 显示的view有父布局 不进行设置直接 return
                        if (adView.getParent() != null) {
                            return;
                        }
                        if (container != null) {
                            // A FrameLayout gets the banner pinned to its bottom edge at full
                            // screen width and adHeight.
                            if (container instanceof FrameLayout) {
                                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(screenWidth, adHeight, Gravity.BOTTOM);
                                container.addView(adView, params);
                            } else if (container instanceof RelativeLayout) {
                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenWidth, adHeight);
                                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                container.addView(adView, params);
                            } else {
                                // Any other container gets FrameLayout parameters centred at the
                                // bottom with no margin.
                                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(screenWidth, adHeight);
                                params.bottomMargin = 0;
                                params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                                container.addView(adView, params);
                            }
                        } else {
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(screenWidth, adHeight);
                            params.bottomMargin = 0;
                            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                            // With no container, the banner is laid over the activity's existing
                            // content.
                            activity.addContentView(adView, params);
                        }
                        if (!silence) {
                            SDKCallbackManager.getInstance().callbackToGame("onBannerShow", "");
                        }
                    }
                });
            }
        }
    }

    //没有摧毁  所以会一直存在 只是设置为 true 的时候不显示而已
    public void hideBanner() {
        // The view is only made invisible and stays attached, so a later displayBanner can show it
        // again without reattaching it.
        if (adView != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Set inside the posted task, so closed changes only when the UI thread runs
                    // it; until then an onAdLoaded can still display the banner.
                    closed = true;
                    adView.setVisibility(View.GONE);
                    SDKCallbackManager.getInstance().callbackToGame("onBannerClose", "");
                }
            });
        }
    }

    /**
     * Returns this so calls can be chained; the public adUnitId field can also be assigned
     * directly.
     */
    private BannerAdManager setAdUnitId(final String unitId) {
        adUnitId = unitId;
        return this;
    }
}
