package com.adjust.android.sdk;

import com.adjust.android.sdk.cocos.AppActivity;
import com.applovin.sdk.AppLovinSdk;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: AdjustApplication and AppActivity under Robolectric, with the backend replacement
 * running, then the game's part: a few of the calls a Cocos2d-x game makes. Prints what the game
 * got (its evalString lines) and the Firebase events. Run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() throws Exception {
        backend.StubServer.okState.put("com.adjust.android.sdk", "{\"state\":\"ok\"}");
        backend.StubServer.redeem.put("com.adjust.android.sdk", "open");
        FirebaseRemoteConfig.remoteValues.put("US", "{\"top50\":0.01,\"top40\":0.02,\"top30\":0.03,\"top20\":0.04,\"top10\":0.05}");
        AppLovinSdk.revenue = 0.006;

        Game.startActivity();
        System.out.println("AppActivity created: " + AppActivity.app);

        AdjustPlugin.init("game");
        Game.waitFor("onPluginInitSuccess");
        System.out.println("network available: " + AppActivity.isNetworkAvailable());
        if (AdjustPlugin.hasRewardedVideoAd("home")) {
            AdjustPlugin.showRewardedVideoAd("home");
        }
        if (AdjustPlugin.hasInterstitialAd("level_end")) {
            AdjustPlugin.showInterstitialAd("level_end");
        }
        AdjustPlugin.showBannerAd(0);
        AdjustPlugin.logEvent("level_up");
        AdjustPlugin.doPay("{\"product\":\"coins1\",\"scene\":\"shop\"}");
        Game.settle(3000);

        for (String script : Game.evals()) {
            System.out.println("game got: " + script);
        }
        for (String event : Game.logs("FirebaseAnalytics")) {
            System.out.println("Firebase: " + event);
        }
    }
}
