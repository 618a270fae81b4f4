/*
 * Drives AdjustPlugin's navigation and debug entry points against a Robolectric activity. It
 * checks the intents each one starts and the log lines each one writes. The debugger call is tried
 * both before and after an activity exists.
 */
package com.adjust.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.adjust.android.sdk.cocos.AppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LinksAndDebugTest {

    @Test
    public void storeWebAndDebugger() throws Exception {
        AdjustPlugin.showADDebug();
        // With no activity started yet, the call must not reach the debugger.
        assertEquals(0, Game.count("AppLovinSdk", "mediation debugger shown"));
        AppActivity activity = Game.startActivity();
        AdjustPlugin.showADDebug();
        assertEquals(1, Game.count("AppLovinSdk", "mediation debugger shown"));

        AdjustPlugin.toStore();
        Intent store = shadowOf(activity).getNextStartedActivity();
        // The store link is the market scheme followed by this app's package id.
        assertEquals("market://details?id=com.adjust.android.sdk", store.getDataString());
        // The intent is pinned to the Play Store package, so no other app can handle it.
        assertEquals("com.android.vending", store.getPackage());

        AdjustPlugin.Jump("");
        // An empty URL must start nothing at all, not even an empty view intent.
        assertNull(shadowOf(activity).getNextStartedActivity());
        AdjustPlugin.Jump("https://www.example.com/help");
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.example.com/help", web.getDataString());

        // The three log counts below expect each call to leave exactly one line under the
        // AdjustPlugin tag once debug logging is on.
        AdjustPlugin.setLogDebug(true);
        AdjustPlugin.reportError("boom");
        AdjustPlugin.gameLog("level 3 loaded");
        assertEquals(1, Game.count("AdjustPlugin", "setLogDebug"));
        assertEquals(1, Game.count("AdjustPlugin", "reportError::boom"));
        assertEquals(1, Game.count("AdjustPlugin", "level 3 loaded"));
    }
}
