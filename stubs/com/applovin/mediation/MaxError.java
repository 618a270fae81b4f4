// Stand-in for AppLovin MAX (the served SDK cannot fill ads here): why a load failed.
package com.applovin.mediation;

public interface MaxError {
    int getCode();

    String getMessage();

    String getAdLoadFailureInfo();

    String getWaterfall();
}
