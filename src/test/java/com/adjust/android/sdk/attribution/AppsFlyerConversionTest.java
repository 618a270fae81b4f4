package com.adjust.android.sdk.attribution;

import static org.junit.Assert.assertEquals;

import android.app.Application;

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

    private static Map<String, Object> conversion(String status, String mediaSource) {
        Map<String, Object> data = new HashMap<>();
        data.put("af_status", status);
        data.put("media_source", mediaSource);
        data.put("is_first_launch", true);
        return data;
    }

    @Test
    public void theFirstConversionOfASessionIsStoredAndTurnsTheSwitch() throws Exception {
        StubServer.redeem.put("com.adjust.android.sdk", "open");
        Game.startActivity();
        AdjustPlugin.init("game");
        Game.waitFor("SA.SensorsDataAPI", "\"event\":\"server_config\"");
        AppsFlyerConversionListener listener = Game.appsFlyerListener();

        listener.onConversionDataSuccess(conversion("Non-organic", "googleadwords_int"));
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("open", AdjustPrefs.getString(app, "appsflyer_config", ""));
        assertEquals("googleadwords_int", AdjustPrefs.getString(app, "media_source", ""));
        assertEquals("googleadwords_int", SensorsDataAPI.sharedInstance().getSuperProperties().getString("$media_source"));
        assertEquals("true", Game.arg("onStuffTurnChanged"));
        Game.waitFor("SA.SensorsDataAPI", "\"event\":\"appsflyer\"");

        listener.onConversionDataSuccess(conversion("Organic", "organic"));
        assertEquals("open", AdjustPrefs.getString(app, "appsflyer_config", ""));

        listener.onConversionDataFail("timeout");
        listener.onAttributionFailure("bad link");
        Game.waitFor("SA.SensorsDataAPI", "\"event\":\"onConversionDataFail\"");
        Game.waitFor("SA.SensorsDataAPI", "\"event\":\"onAttributionFailure\"");
    }
}
