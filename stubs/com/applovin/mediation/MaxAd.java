// Stand-in for AppLovin MAX (the served SDK cannot fill ads here): a loaded ad.
package com.applovin.mediation;

public interface MaxAd {
    String getAdUnitId();

    MaxAdFormat getFormat();

    double getRevenue();

    String getNetworkName();

    String getNetworkPlacement();

    String getPlacement();

    String getCreativeId();
}
