package com.adjust.android.sdk.ads;

import static org.junit.Assert.assertEquals;

import com.adjust.android.sdk.AdjustPlugin;
import com.adjust.android.sdk.Game;
import com.applovin.sdk.AppLovinSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** rewardOnError counts across calls in AdjustPlugin's statics: a process of its own. */
@RunWith(RobolectricTestRunner.class)
public class RewardOnErrorTest {

    @Test
    public void threeFailedChecksEachWithin10sGiveTheReward() throws Exception {
        AppLovinSdk.fill = false;
        Game.startActivity();
        AdjustPlugin.hasRewardedVideoAd("p2");
        AdjustPlugin.hasRewardedVideoAd("p2");
        assertEquals(0, Game.count("onReward("));
        AdjustPlugin.hasRewardedVideoAd("p2");
        assertEquals(1, Game.count("onReward(\"p2\")"));

        // a fourth starts counting anew; a check 10 s or more after the last starts a new run
        AdjustPlugin.hasRewardedVideoAd("p2");
        Thread.sleep(10_050);
        AdjustPlugin.hasRewardedVideoAd("p2");
        AdjustPlugin.hasRewardedVideoAd("p2");
        assertEquals(1, Game.count("onReward("));
        AdjustPlugin.hasRewardedVideoAd("p2");
        assertEquals(2, Game.count("onReward(\"p2\")"));
    }
}
