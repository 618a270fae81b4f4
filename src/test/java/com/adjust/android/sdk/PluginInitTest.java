/*
 * Exercises AdjustPlugin.init against backend.StubServer, whose okState and redeem maps answer per
 * package name. The tests check the callbacks init sends to the game, the server answer it stores
 * under CoreSDK.SERVER_CONFIG, and the attribution choice it logs. They also check the failure
 * when config.json has no project section, and the onStuffTurnChanged switch, which is true only
 * when both the stored attribution and the server answer are "open".
 */
package com.adjust.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.adjust.android.sdk.cocos.AppActivity;
import com.adjust.android.sdk.util.AdjustPrefs;

import backend.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginInitTest {
    private static final String PACKAGE = "com.adjust.android.sdk";

    @Test
    public void initReportsVersionOkStateAndServerConfig() throws Exception {
        // Answers are keyed by package, so PACKAGE must match the app id.
        StubServer.okState.put(PACKAGE, "{\"ok\":1}");
        StubServer.redeem.put(PACKAGE, "open");
        Game.startActivity();
        AdjustPlugin.init("game");
        // Read without waiting, so the success callback is expected synchronously inside init.
        assertEquals("1.0.0", Game.arg("onPluginInitSuccess"));
        // The okState answer comes back later, so the test waits before reading it.
        Game.waitFor("okState");
        assertEquals("{\"ok\":1}", Game.arg("okState"));
        Game.waitFor("SA.SensorsDataAPI", "\"event\":\"server_config\"");
        assertEquals("open", AdjustPrefs.getString(RuntimeEnvironment.getApplication(), CoreSDK.SERVER_CONFIG, ""));
        // AppsFlyer's key is set, so it is preferred to Adjust's
        assertEquals(1, Game.count("AdjustSDK", "initAppsFlyerSDK::PLACEHOLDER_APPSFLYER_KEY"));
        assertEquals(1, Game.count("AdjustSDK", "&attribution=appsflyer&"));
        // Nothing is stored under CoreSDK.ADJUST_CONFIG here, so the switch reports false even
        // though the server answered open.
        assertEquals("false", Game.arg("onStuffTurnChanged"));
    }

    @Test
    public void noProjectSectionFailsTheInit() throws Exception {
        Game.startActivity();
        // The replacement asset is added after start-up, so only the config read by init sees
        // "{}". Its missing project section must give the failure callback alone.
        Game.useAsset("config.json", "{}");
        AdjustPlugin.init("game");
        assertEquals(1, Game.count("onPluginInitFailed"));
        assertEquals(0, Game.count("onPluginInitSuccess"));
    }

    @Test
    public void theSwitchIsOnOnlyWhenAttributionAndServerAreOpen() throws Exception {
        Game.startActivity();
        // An empty id1 makes every init in this test choose adjust attribution, as the final count
        // of 4 checks.
        Game.changeProject("id1", "");
        int sent = 0;
        for (String attribution : new String[]{"open", "close"}) {
            for (String server : new String[]{"open", "close"}) {
                AdjustPrefs.putString(RuntimeEnvironment.getApplication(), CoreSDK.ADJUST_CONFIG, attribution);
                StubServer.redeem.put(PACKAGE, server);
                AdjustPlugin.init("game");
                // Each init is expected to send onStuffTurnChanged twice, so the wait target grows
                // by 2: 2, 4, 6, 8. Game.arg then reads the latest one.
                sent += 2;
                Game.waitFor("evalString", "onStuffTurnChanged", sent);
                // The four combinations give a truth table: open/open gives "true", and
                // open/close, close/open and close/close give "false".
                assertEquals(attribution + "/" + server, String.valueOf(attribution.equals("open") && server.equals("open")),
                        Game.arg("onStuffTurnChanged"));
            }
        }
        assertEquals(4, Game.count("AdjustSDK", "&attribution=adjust&"));
    }

    @Test
    public void testButtonTurnsTheSwitchOn() throws Exception {
        AppActivity activity = Game.startActivity();
        // With project.test set to true, init adds a button as the last child of the content view.
        Game.changeProject("test", true);
        AdjustPlugin.init("game");
        ViewGroup content = activity.findViewById(android.R.id.content);
        Button button = (Button) content.getChildAt(content.getChildCount() - 1);
        assertEquals("切换兑换", button.getText().toString());
        // One click must send the switch as "true" and hide the button.
        button.performClick();
        assertTrue(Game.evals().contains("cc.AdjustCallbackManager.onStuffTurnChanged(\"true\")"));
        assertEquals(View.GONE, button.getVisibility());
    }
}
