// Stand-in for AppLovin MAX (the served SDK cannot fill ads here): what an interstitial and a rewarded ad share:
// a load fills at once unless the run said otherwise; showing plays the ad through.
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.sdk.AppLovinSdk;

abstract class FullscreenAd {
    private final String adUnitId;
    private final MaxAdFormat format;
    private MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAd ad;

    FullscreenAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    void setAdListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void loadAd() {
        if (AppLovinSdk.fill) {
            ad = new StubAd(adUnitId, format);
            listener.onAdLoaded(ad);
        } else {
            listener.onAdLoadFailed(adUnitId, StubAd.NO_FILL);
        }
    }

    public boolean isReady() {
        return ad != null;
    }

    public void showAd() {
        MaxAd shown = ad;
        if (shown == null) {
            return;
        }
        ad = null;
        listener.onAdDisplayed(shown);
        play(shown);
        if (revenueListener != null) {
            revenueListener.onAdRevenuePaid(shown);
        }
        if (AppLovinSdk.userClicks) {
            listener.onAdClicked(shown);
        }
        listener.onAdHidden(shown);
    }

    /** What plays between display and close. */
    void play(MaxAd ad) {
    }
}
