/*
 * Checks InterstitialAdManager: showing with a placement gives the show, click and close callbacks
 * in order and a reload afterwards. A failed load is retried every 5 s, with only one retry
 * pending no matter how many checks failed, and retries stop once a load succeeds.
 */
package com.adjust.android.sdk.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.adjust.android.sdk.AdjustPlugin;
import com.adjust.android.sdk.Game;
import com.applovin.sdk.AppLovinSdk;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {

    private static int loads(String result) {
        // Counts log lines such as "onAdLoadFailed--inter_unit_1" under the AdjustInterstitialAd
        // tag.
        return Game.count("AdjustInterstitialAd", result + "--inter_unit_1");
    }

    @Test
    public void shownWithThePlacement() throws Exception {
        Game.startActivity();
        assertTrue(AdjustPlugin.hasInterstitialAd("i1"));
        AppLovinSdk.userClicks = true;
        AdjustPlugin.showInterstitialAd("i1");
        int show = Game.evals().indexOf("cc.AdjustCallbackManager.onInterstitialAdShow(\"i1\")");
        assertTrue(show >= 0);
        // Click and close must both come after show in the order the game received them.
        assertTrue(Game.evals().indexOf("cc.AdjustCallbackManager.onInterstitialAdClicked(\"i1\")") > show);
        assertTrue(Game.evals().indexOf("cc.AdjustCallbackManager.onInterstitialAdClose(\"i1\")") > show);
        // Ready again right after closing, so a new ad was loaded once the shown one closed.
        assertTrue(InterstitialAdManager.getInstance().interstitialAd.isReady());
    }

    @Test
    public void aFailedLoadIsRetriedEvery5sWithOneRetryPending() throws Exception {
        AppLovinSdk.fill = false;
        Game.startActivity();
        AdjustPlugin.hasInterstitialAd("i1");
        AdjustPlugin.hasInterstitialAd("i1");
        int failed = loads("onAdLoadFailed");
        // Start-up and the two checks bring the failed loads to three.
        assertEquals(3, failed);

        // 5050 ms is just past the 5 s retry delay, so one idle runs exactly one retry.
        Duration fiveSeconds = Duration.ofMillis(5050);
        shadowOf(Looper.getMainLooper()).idleFor(fiveSeconds);
        // One retry per 5 s even after three failures: the retries did not stack up.
        assertEquals(failed + 1, loads("onAdLoadFailed"));
        shadowOf(Looper.getMainLooper()).idleFor(fiveSeconds);
        assertEquals(failed + 2, loads("onAdLoadFailed"));

        AppLovinSdk.fill = true;
        shadowOf(Looper.getMainLooper()).idleFor(fiveSeconds);
        // The first retry after fill turns back on loads the ad.
        assertEquals(1, loads("onAdLoaded"));
        assertTrue(AdjustPlugin.hasInterstitialAd("i1"));
        shadowOf(Looper.getMainLooper()).idleFor(fiveSeconds.multipliedBy(3));
        // 15 s more with no new loads, so retrying ended with the success.
        assertEquals(1, loads("onAdLoaded"));
        assertEquals(failed + 2, loads("onAdLoadFailed"));
    }
}
