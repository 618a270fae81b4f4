/*
 * Checks that an organic AppsFlyer conversion stores the switch as close, stores organic as the
 * media source and turns the switch off in the game.
 */
package com.adjust.android.sdk.attribution;

import static org.junit.Assert.assertEquals;

import com.adjust.android.sdk.AdjustPlugin;
import com.adjust.android.sdk.Game;
import com.adjust.android.sdk.util.AdjustPrefs;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppsFlyerOrganicTest {

    @Test
    public void anOrganicConversionClosesTheSwitch() throws Exception {
        Game.startActivity();
        AdjustPlugin.init("game");
        // The map carries only af_status and no media_source key, yet the stored media source must
        // still read organic.
        Map<String, Object> data = new HashMap<>();
        data.put("af_status", "Organic");
        Game.appsFlyerListener().onConversionDataSuccess(data);
        assertEquals("close", AdjustPrefs.getString(RuntimeEnvironment.getApplication(), "appsflyer_config", ""));
        assertEquals("organic", AdjustPrefs.getString(RuntimeEnvironment.getApplication(), "media_source", ""));
        assertEquals("false", Game.arg("onStuffTurnChanged"));
    }
}
