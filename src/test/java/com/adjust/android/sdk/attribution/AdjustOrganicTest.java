/*
 * Runs an install that Adjust attributes as Organic. It checks the channel sent to the game, the
 * closed adjust_config switch, and the lower-case organic media source kept in prefs and in
 * SensorsData.
 */
package com.adjust.android.sdk.attribution;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.adjust.android.sdk.Game;
import com.adjust.android.sdk.util.AdjustPrefs;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdjustOrganicTest {

    @Test
    public void anOrganicInstallIsStoredClosedAndItsMissingCostSentAsZero() throws Exception {
        // No attribution is set here. While StubServer.attribution is null, the stub answers
        // Organic with no cost fields, and the game must still receive ad_cost as 0.0.
        Game.startActivity();
        Game.waitFor("\\\"channel\\\"");
        JSONObject data = new JSONObject(Game.arg("eventCallback"));
        assertEquals("Organic", data.getString("channel"));
        assertEquals("0.0", data.getString("ad_cost"));

        Application app = RuntimeEnvironment.getApplication();
        assertEquals("close", AdjustPrefs.getString(app, "adjust_config", ""));
        assertEquals("organic", AdjustPrefs.getString(app, "media_source", ""));
        assertEquals("organic", SensorsDataAPI.sharedInstance().getSuperProperties().getString("$media_source"));
    }
}
