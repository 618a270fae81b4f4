/*
 * Shows ads with stubbed AppLovin revenue of 0.006 each and stubbed US thresholds from remote
 * config. It checks the ad-event JSON passed to the game, the Sensors event and the Firebase
 * revenue events. It then forces a day rollover by rewriting the stored day end, and checks that
 * the daily and cumulative caches in AdjustPrefs restart as expected.
 */
package com.adjust.android.sdk.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adjust.android.sdk.AdjustPlugin;
import com.adjust.android.sdk.Game;
import com.adjust.android.sdk.util.AdjustPrefs;
import com.applovin.sdk.AppLovinSdk;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdReportingTest {

    @Test
    public void eachDisplayIsReportedToTheGameSensorsAndFirebase() throws Exception {
        // Thresholds rise by 0.01 per tier: top50 is 0.01 and top10 is 0.05.
        FirebaseRemoteConfig.remoteValues.put("US", "{\"top50\":0.01,\"top40\":0.02,\"top30\":0.03,\"top20\":0.04,\"top10\":0.05}");
        AppLovinSdk.revenue = 0.006;
        AppLovinSdk.userClicks = true;
        Game.startActivity();

        AdjustPlugin.showRewardedVideoAd("p1");
        for (String event : new String[]{"impression", "click", "reward"}) {
            // The JSON sits inside a quoted script string, so every quote is escaped. Each of
            // impression, click and reward must appear exactly once for the one rewarded display.
            assertEquals(1, Game.count("{\\\"ad_event\\\":\\\"" + event + "\\\",\\\"ad_type\\\":\\\"video\\\",\\\"media\\\":\\\"max\\\","
                    + "\\\"media_unit_id\\\":\\\"video_unit_1\\\",\\\"ad_platform\\\":\\\"AppLovin\\\",\\\"ad_unit_id\\\":\\\"video_unit_1\\\",\\\"ad_revenue\\\":0.006}"));
        }
        AdjustPlugin.showInterstitialAd("i1");
        assertEquals(1, Game.count("{\\\"ad_event\\\":\\\"close\\\",\\\"ad_type\\\":\\\"inter\\\""));
        Game.waitFor("SA.SensorsDataAPI", "\"event\":\"interstitial_onAdHidden\"");

        // two displays of 0.006: the cached total reaches 0.01 once, the day's revenue crosses top50
        assertEquals(2, Game.count("FirebaseAnalytics", "Ad_Impression_Revenue"));
        // Two displays: 0.006 + 0.006 = 0.012, which crosses 0.01, so this event fires once.
        assertEquals(1, Game.count("FirebaseAnalytics", "Total_Ads_Revenue_001"));
        assertEquals(1, Game.count("FirebaseAnalytics", "AdLTV_OneDay_Top50Percent value=0.01"));
        // 0.012 stays below top40's 0.02, so no higher tier fires.
        assertEquals(0, Game.count("FirebaseAnalytics", "Top40"));

        // a new day starts from nothing; the total goes on from its reset
        AdjustPrefs.putLong(RuntimeEnvironment.getApplication(), "onedayend", System.currentTimeMillis() - 1);
        AdjustPlugin.showInterstitialAd("i1");
        // The daily cache holds only this display, 0.006, rather than 0.018.
        assertEquals(0.006f, AdjustPrefs.getFloat(RuntimeEnvironment.getApplication(), "TaichitCPAOnedayAdRevenueCache"), 1e-6);
        // The cumulative cache also reads 0.006, so it went back to zero after passing 0.01 and
        // then took this display.
        assertEquals(0.006f, AdjustPrefs.getFloat(RuntimeEnvironment.getApplication(), "TaichiTroasCache"), 1e-6);
        // No second AdLTV event: the new day's 0.006 is below top50's 0.01.
        assertEquals(1, Game.count("FirebaseAnalytics", "AdLTV_OneDay"));
        assertTrue(Game.count("FirebaseAnalytics", "Total_Ads_Revenue_001") == 1);
    }
}
