/*
 * Checks RewardedAdManager. A failed load becomes ready after the 5 s retry once fill returns, and
 * showing sends start, click, reward and close callbacks before reloading. The PayPal events are
 * reported once per install through flags stored in AdjustPrefs, the placement events only for a
 * named placement, and an empty unit id with no earlier ad loads nothing.
 */
package com.adjust.android.sdk.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.adjust.android.sdk.AdjustPlugin;
import com.adjust.android.sdk.Game;
import com.adjust.android.sdk.cocos.AppActivity;
import com.adjust.android.sdk.util.AdjustPrefs;
import com.applovin.sdk.AppLovinSdk;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RewardedAdTest {

    @Test
    public void readyOnceFilledThenShownAndReloaded() throws Exception {
        AppLovinSdk.fill = false;
        Game.startActivity();
        assertFalse(AdjustPlugin.hasRewardedVideoAd("p1"));
        // Two failures: one load at start-up and one from this check.
        assertEquals(2, Game.count("AdjustRewardedAd", "onAdLoadFailed--video_unit_1"));

        AppLovinSdk.fill = true;
        // 5100 ms passes the 5 s retry with fill back on, so that retry succeeds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        assertTrue(AdjustPlugin.hasRewardedVideoAd("p1"));

        AppLovinSdk.userClicks = true;
        AdjustPlugin.showRewardedVideoAd("p1");
        int start = Game.evals().indexOf("cc.AdjustCallbackManager.onRewardedVideoAdPlayStart(\"p1\")");
        assertTrue(start >= 0);
        // The reward must come after play start in the order the game received them.
        assertTrue(Game.evals().indexOf("cc.AdjustCallbackManager.onReward(\"p1\")") > start);
        assertEquals(1, Game.count("onRewardedVideoAdPlayClicked(\"p1\")"));
        assertEquals(1, Game.count("onRewardedVideoAdClosed(\"p1\")"));
        // Ready again after closing, so the closed ad was replaced.
        assertTrue(RewardedAdManager.getInstance().rewardedAd.isReady());
    }

    @Test
    public void payPalEventsOnceAndPlacementEventsOnlyWhenNamed() throws Exception {
        Game.startActivity();
        // The empty placement still triggers the PayPal events, but the test expects click_reward
        // only once, for the named placement.
        AdjustPlugin.hasRewardedVideoAd("");
        AdjustPlugin.hasRewardedVideoAd("p1");
        Game.waitFor("SA.SensorsDataAPI", "\"event\":\"click_reward\"");
        Game.settle(500);
        assertEquals(1, Game.tracked("PayPal_impression"));
        assertEquals(1, Game.tracked("PayPal_click"));
        // The flag is stored in AdjustPrefs, so it survives a restart and blocks a repeat.
        assertTrue(AdjustPrefs.isFlagSet(RuntimeEnvironment.getApplication(), "PayPal_click"));
        assertEquals(1, Game.tracked("click_reward"));
        assertEquals(0, Game.tracked("ClickNoReward"));

        AppLovinSdk.fill = false;
        // With fill off, the reload after this show fails, so the next named check finds no ad and
        // is expected to give ClickNoReward.
        AdjustPlugin.showRewardedVideoAd("p1");
        AdjustPlugin.hasRewardedVideoAd("");
        AdjustPlugin.hasRewardedVideoAd("p1");
        Game.waitFor("SA.SensorsDataAPI", "\"event\":\"ClickNoReward\"");
        Game.settle(500);
        assertEquals(1, Game.tracked("ClickNoReward"));
        // Still 1: the stored flag stops a second PayPal_impression.
        assertEquals(1, Game.tracked("PayPal_impression"));
    }

    @Test
    public void anEmptyUnitWithNoEarlierAdLoadsNone() throws Exception {
        AppActivity activity = Game.startActivity();
        RewardedAdManager manager = RewardedAdManager.getInstance();
        manager.rewardedAd = null;
        // Clearing the ad and the unit id: loadRewardedAd must create nothing, so the check
        // returns false.
        manager.adUnitId = "";
        manager.loadRewardedAd(activity);
        assertFalse(AdjustPlugin.hasRewardedVideoAd("p1"));
    }
}
