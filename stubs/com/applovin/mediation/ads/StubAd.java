// Stand-in for AppLovin MAX (the served SDK cannot fill ads here): the ad a load fills with, carrying its unit id
// and the revenue the run set; and the error of a load that the run left unfilled.
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinSdk;

class StubAd implements MaxAd {
    static final MaxError NO_FILL = new MaxError() {
        public int getCode() {
            return 204;
        }

        public String getMessage() {
            return "No Fill";
        }

        public String getAdLoadFailureInfo() {
            return "no ad filled the request";
        }

        public String getWaterfall() {
            return "";
        }
    };

    private final String adUnitId;
    private final MaxAdFormat format;
    private final double revenue = AppLovinSdk.revenue;

    StubAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public MaxAdFormat getFormat() {
        return format;
    }

    public double getRevenue() {
        return revenue;
    }

    public String getNetworkName() {
        return "AppLovin";
    }

    public String getNetworkPlacement() {
        return adUnitId;
    }

    public String getPlacement() {
        return null;
    }

    public String getCreativeId() {
        return "stub_creative";
    }
}
