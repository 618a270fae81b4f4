/*
 * Sends events through AdjustPlugin's three logging entry points and checks which of them reach
 * the SA.SensorsDataAPI and AdjustUMEvent log tags. Filtered cases include repeats of the PayPal
 * client event, an empty status, one excluded event name and a malformed JSON body.
 */
package com.adjust.android.sdk;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventLoggingTest {

    @Test
    public void eventsReachSensorsAndUmengAsFiltered() throws Exception {
        Game.startActivity();
        AdjustPlugin.logEvent("Paypal_client_open");
        // A second identical call: the test expects only one Sensors event for this name.
        AdjustPlugin.logEvent("Paypal_client_open");
        AdjustPlugin.logEvent("level_up");
        AdjustPlugin.logEventStatus("login", "ok");
        AdjustPlugin.logEventStatus("logout", "");
        AdjustPlugin.logEventNormal("stage", "{\"level\":3}");
        // This name is expected never to be tracked, even with a valid JSON body.
        AdjustPlugin.logEventNormal("newbyear_lib_ver", "{\"v\":1}");
        // The body is cut short and is not valid JSON, so the event is expected to be dropped, not
        // sent without properties.
        AdjustPlugin.logEventNormal("broken", "{\"level\":");
        Map<String, Object> param = new HashMap<>();
        param.put("coins", 20);
        AdjustPlugin.logEventNormal("reward_claimed", param);
        // Delivery is asynchronous. The test waits for the last event sent, then settles for
        // another 500 ms, so any stray duplicate has time to show up before counting.
        Game.waitFor("SA.SensorsDataAPI", "\"event\":\"reward_claimed\"");
        Game.settle(500);

        assertEquals(1, Game.tracked("Paypal_client_open"));
        assertEquals(1, Game.tracked("level_up"));
        assertEquals(1, Game.count("SA.SensorsDataAPI", "\"login\":\"ok\""));
        assertEquals(1, Game.tracked("logout"));
        assertEquals(1, Game.count("SA.SensorsDataAPI", "\"level\":3"));
        assertEquals(0, Game.tracked("newbyear_lib_ver"));
        assertEquals(0, Game.tracked("broken"));
        // A Map body is sent as properties just like a JSON string: 20 coins must appear as the
        // number 20.
        assertEquals(1, Game.count("SA.SensorsDataAPI", "\"coins\":20"));

        // Umeng: no PayPal client event, no empty value
        assertEquals(Arrays.asList("level_up", "login::ok"), Game.logs("AdjustUMEvent"));
    }
}
