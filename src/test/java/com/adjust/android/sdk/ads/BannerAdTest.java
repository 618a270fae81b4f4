/*
 * Checks BannerAdManager's single banner view on the activity's content view. It covers one show
 * for repeated calls, bottom placement, the click and close callbacks, a failed load that leaves
 * the view hidden and detached, and an empty unit id that creates no view.
 */
package com.adjust.android.sdk.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.adjust.android.sdk.AdjustPlugin;
import com.adjust.android.sdk.Game;
import com.adjust.android.sdk.cocos.AppActivity;
import com.applovin.sdk.AppLovinSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BannerAdTest {

    @Test
    public void shownOnceAtTheBottomClickedAndDismissed() throws Exception {
        AppActivity activity = Game.startActivity();
        AdjustPlugin.showBannerAd(0);
        // A second show must add neither another view nor another onBannerShow callback.
        AdjustPlugin.showBannerAd(0);
        View banner = BannerAdManager.getInstance().adView;
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(content, banner.getParent());
        // The banner is placed at the bottom of a FrameLayout with gravity.
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(1, Game.count("onBannerShow"));

        // Clicks are stubbed to go straight to the game's onBannerClicked callback.
        banner.performClick();
        assertEquals(1, Game.count("onBannerClicked"));

        AdjustPlugin.dismissBannerAd();
        // Dismissing hides the view but leaves it attached, so it can be shown again later.
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(1, Game.count("onBannerClose"));
    }

    @Test
    public void aFailedLoadHidesTheBanner() throws Exception {
        // The stubbed network returns no ad, so the banner is expected to stay hidden and never be
        // added to the content view.
        AppLovinSdk.fill = false;
        Game.startActivity();
        AdjustPlugin.showBannerAd(0);
        View banner = BannerAdManager.getInstance().adView;
        assertEquals(View.GONE, banner.getVisibility());
        assertNull(banner.getParent());
        assertEquals(0, Game.count("onBannerShow"));
    }

    @Test
    public void anEmptyUnitWithNoEarlierViewMakesNoBanner() throws Exception {
        AppActivity activity = Game.startActivity();
        BannerAdManager manager = BannerAdManager.getInstance();
        manager.adView = null;
        // An empty unit id with no earlier view: createBanner must leave adView null.
        manager.adUnitId = "";
        manager.createBanner(activity, activity.findViewById(android.R.id.content));
        assertNull(manager.adView);
        // With no view, show must not call onBannerShow.
        AdjustPlugin.showBannerAd(0);
        assertEquals(0, Game.count("onBannerShow"));
    }
}
