// Stand-in for AppLovin MAX (the served SDK cannot fill ads here): revenue paid by a shown ad.
package com.applovin.mediation;

public interface MaxAdRevenueListener {
    void onAdRevenuePaid(MaxAd ad);
}
