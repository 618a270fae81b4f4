/*
 * Starts AppActivity under Robolectric and checks what start-up leaves behind: loaded ads,
 * Facebook, the ad-revenue thresholds, the services named in project.json and a single network
 * receiver. It also checks that a later resume reports the subscription state again. Finally, it
 * checks that the static game helpers reach the activity's vibrator, clipboard and connectivity
 * services.
 */
package com.adjust.android.sdk.cocos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Vibrator;

import com.adjust.android.sdk.AdjustApplication;
import com.adjust.android.sdk.AdjustPlugin;
import com.adjust.android.sdk.Game;
import com.adjust.android.sdk.ads.BannerAdManager;
import com.adjust.android.sdk.ads.InterstitialAdManager;
import com.adjust.android.sdk.ads.RewardedAdManager;
import com.adjust.android.sdk.cocos.lifecycle.LifecycleAdapter;
import com.facebook.FacebookSdk;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActivityStartTest {

    /**
     * An empty LifecycleAdapter whose class name goes into project.json, so the test can find the
     * instance that ServiceLoader makes from it.
     */
    public static class RecordingService extends LifecycleAdapter {
    }

    @Test
    public void onCreateSetsUpAdsServicesAndReceiver() throws Exception {
        String thresholds = "{\"top50\":0.01,\"top40\":0.02,\"top30\":0.03,\"top20\":0.04,\"top10\":0.05}";
        // The remote value stored under US must come back unchanged as
        // AdjustApplication.adRevenueThresholds.
        FirebaseRemoteConfig.remoteValues.put("US", thresholds);
        Game.useAsset("project.json", "{\"serviceClassPath\":[\"" + RecordingService.class.getName() + "\"]}");

        AppActivity activity = Game.startActivity();

        assertEquals("video_unit_1", RewardedAdManager.getInstance().adUnitId);
        assertTrue(RewardedAdManager.getInstance().rewardedAd.isReady());
        assertTrue(InterstitialAdManager.getInstance().interstitialAd.isReady());
        assertEquals("banner_unit_1", BannerAdManager.getInstance().adUnitId);
        assertSame(activity, BannerAdManager.getInstance().activity);
        // Each count must be exactly 1, meaning one fill event per ad type at start-up. The
        // escaped quotes match keys inside an escaped JSON string.
        assertEquals(1, Game.count("\\\"ad_event\\\":\\\"fill\\\",\\\"ad_type\\\":\\\"video\\\""));
        assertEquals(1, Game.count("\\\"ad_event\\\":\\\"fill\\\",\\\"ad_type\\\":\\\"inter\\\""));
        assertEquals(1, Game.count("AdjustBannerAd", "onAdLoaded--banner_unit_1"));

        assertTrue(FacebookSdk.isInitialized());
        assertEquals(thresholds, AdjustApplication.adRevenueThresholds);

        assertEquals(1, ServiceLoader.getInstance().services.size());
        LifecycleAdapter service = ServiceLoader.getInstance().services.get(0);
        assertTrue(service instanceof RecordingService);
        assertSame(activity, service.context);

        // Exactly one receiver of this type may be registered on the application, so a second
        // registration during start-up fails the test.
        assertEquals(1, shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.broadcastReceiver instanceof AppActivity.NetworkChangeReceiver).count());
    }

    @Test
    public void aLaterResumeRefreshesTheSubscriptionState() throws Exception {
        // setup() already runs create, start and resume. The count taken after init is therefore
        // the baseline, and pause followed by resume must add exactly one subsAvailable.
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        AdjustPlugin.init("");
        int before = Game.count("subsAvailable");
        controller.pause().resume();
        assertEquals(before + 1, Game.count("subsAvailable"));
    }

    @Test
    public void gameHelpers() throws Exception {
        AppActivity activity = Game.startActivity();

        // These helpers are static and take no context; the assertions read the services of the
        // activity started above.
        AppActivity.vibrate(120);
        assertEquals(120, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        AppActivity.JavaCopy("invite-code-42");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("invite-code-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        assertTrue(AppActivity.isNetworkAvailable());
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        assertFalse(AppActivity.isNetworkAvailable());
    }
}
