/*
 * Drives the AppsFlyer conversion listener by hand after init. A first non-organic conversion is
 * checked in prefs, in SensorsData and in the onStuffTurnChanged callback. The next init must send
 * the stored media source. A later organic conversion must leave the switch open, and each failure
 * callback must log its own event.
 */
package com.adjust.android.sdk.attribution;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.net.Uri;

import com.adjust.android.sdk.AdjustPlugin;
import com.adjust.android.sdk.Game;
import com.adjust.android.sdk.util.AdjustPrefs;
import com.appsflyer.AppsFlyerConversionListener;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import backend.StubServer;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppsFlyerConversionTest {

    /**
     * Builds the map the listener receives, always flagged as a first launch.
     */
    private static Map<String, Object> conversion(String status, String mediaSource) {
        Map<String, Object> data = new HashMap<>();
        data.put("af_status", status);
        data.put("media_source", mediaSource);
        data.put("is_first_launch", true);
        return data;
    }

    @Test
    public void theFirstConversionOfASessionIsStoredAndTurnsTheSwitch() throws Exception {
        // Makes the stub's /sdkconfig answer redeem open for this package; with no entry it
        // answers 404.
        StubServer.redeem.put("com.adjust.android.sdk", "open");
        Game.startActivity();
        AdjustPlugin.init("game");
        Game.waitFor("SA.SensorsDataAPI", "\"event\":\"server_config\"");
        AppsFlyerConversionListener listener = Game.appsFlyerListener();

        listener.onConversionDataSuccess(conversion("Non-organic", "Ads & Co"));
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("open", AdjustPrefs.getString(app, "appsflyer_config", ""));
        assertEquals("Ads & Co", AdjustPrefs.getString(app, "media_source", ""));
        assertEquals("Ads & Co", SensorsDataAPI.sharedInstance().getSuperProperties().getString("$media_source"));
        assertEquals("true", Game.arg("onStuffTurnChanged"));
        Game.waitFor("SA.SensorsDataAPI", "\"event\":\"appsflyer\"");
        // the next init sends the stored media source to the server as one query value
        AdjustPlugin.init("game");
        // The count of 2 waits for the second getServerConfig line, because the first init already
        // logged one. The stream below then takes the last such line.
        Game.waitFor("AdjustSDK", "getServerConfig::", 2);
        String url = Game.logs("AdjustSDK").stream().filter(s -> s.startsWith("getServerConfig::")).reduce((a, b) -> b).get();
        // getQueryParameter decodes the value, so Ads & Co comes back whole only if the & was
        // escaped in the URL; a raw & would end the value at "Ads ".
        assertEquals("Ads & Co", Uri.parse(url.substring("getServerConfig::".length())).getQueryParameter("media_source"));

        listener.onConversionDataSuccess(conversion("Organic", "organic"));
        assertEquals("open", AdjustPrefs.getString(app, "appsflyer_config", ""));

        listener.onConversionDataFail("timeout");
        listener.onAttributionFailure("bad link");
        Game.waitFor("SA.SensorsDataAPI", "\"event\":\"onConversionDataFail\"");
        Game.waitFor("SA.SensorsDataAPI", "\"event\":\"onAttributionFailure\"");
    }
}
