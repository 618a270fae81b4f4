/*
 * Runs a full non-organic install. The stub Adjust server is given a Facebook Installs attribution
 * with cost data, and the activity starts. The test then checks the channel data handed to the
 * game, the values kept in AdjustPrefs, the SensorsData media-source super property and the adjust
 * event.
 */
package com.adjust.android.sdk.attribution;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.adjust.android.sdk.Game;
import com.adjust.android.sdk.util.AdjustPrefs;
import com.adjust.sdk.Adjust;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import backend.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdjustChannelTest {

    @Test
    public void aChannelInstallIsStoredRegisteredAndSentToTheGame() throws Exception {
        // StubServer puts this object as the attribution in every Adjust reply. Its cost_amount is
        // a JSON number, yet the game data below is read with getString and expected as the text
        // 1.25.
        StubServer.attribution = new JSONObject("{\"tracker_token\":\"t1\",\"tracker_name\":\"Facebook Installs::summer\","
                + "\"network\":\"Facebook Installs\",\"campaign\":\"summer\",\"adgroup\":\"g1\",\"creative\":\"c1\","
                + "\"cost_type\":\"CPI\",\"cost_amount\":1.25,\"cost_currency\":\"USD\"}");
        Game.startActivity();
        // The Java literal is \"channel\" with its backslashes, so it matches the key as it is
        // written inside an escaped JSON string.
        Game.waitFor("\\\"channel\\\"");
        JSONObject data = new JSONObject(Game.arg("eventCallback"));
        assertEquals("Facebook Installs", data.getString("channel"));
        assertEquals("summer", data.getString("campaign_name"));
        assertEquals("g1", data.getString("adgroup_name"));
        assertEquals("c1", data.getString("creative_name"));
        assertEquals("1.25", data.getString("ad_cost"));
        assertEquals("USD", data.getString("ad_cost_currency"));
        // The stub's ADID is a random UUID made when StubServer loads, so the expected value is
        // read from Adjust.getAdid() and not written into the test.
        assertEquals(Adjust.getAdid(), new JSONObject(Game.arg("sdkIDs")).getString("adid"));

        Application app = RuntimeEnvironment.getApplication();
        assertEquals("open", AdjustPrefs.getString(app, "adjust_config", ""));
        assertEquals("Facebook Installs", AdjustPrefs.getString(app, "media_source", ""));
        assertEquals(Adjust.getAdid(), AdjustPrefs.getString(app, "adjust_adid", ""));
        assertEquals("Facebook Installs", SensorsDataAPI.sharedInstance().getSuperProperties().getString("$media_source"));
        Game.waitFor("SA.SensorsDataAPI", "\"event\":\"adjust\"");
    }
}
