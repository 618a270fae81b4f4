// Stand-in for AppLovin MAX (the served SDK cannot fill ads here): the reward a rewarded ad grants.
package com.applovin.mediation;

public interface MaxReward {
}
