/*
 * Checks what application start-up has already done by the time the test body runs. That covers
 * the loaded config, the analytics settings taken from the project section, the single init log
 * lines, and the GAID-failure and install events. It then re-runs onCreate to confirm the
 * first-launch time is written only once.
 */
package com.adjust.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.adjust.android.sdk.model.ConfigBean;
import com.adjust.android.sdk.util.AdjustPrefs;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void onCreateStartsTheServicesFromConfigJsonAndStoresTheFirstLaunch() throws Exception {
        // The test never calls ConfigBean.load, so this only passes because the application's
        // onCreate loaded the config first.
        assertEquals("placeholder1", ConfigBean.getConfig().getProject().getId2());

        SensorsDataAPI sensors = SensorsDataAPI.sharedInstance();
        assertEquals("https://sensors.example/sa?project=default", sensors.getServerUrl());
        assertEquals(50, sensors.getFlushBulkSize());
        assertEquals(15000, sensors.getFlushInterval());

        // A count of exactly 1 shows each service was initialised once during the process start.
        assertEquals(1, Game.count("AdjustApplication", "initUM::PLACEHOLDER_UMENG_KEY, channel::en_US"));
        assertEquals(1, Game.count("AdjustApplication", "initAdjust::placeholder1"));

        // no Play services here: the GAID lookup fails, and the install is tracked without it
        Game.waitFor("SA.SensorsDataAPI", "\"event\":\"gaid_error\"");
        Game.waitFor("SA.SensorsDataAPI", "\"event\":\"$AppInstall\"");

        // the first launch time is stored once
        long first = AdjustPrefs.getLong(RuntimeEnvironment.getApplication(), "timeMillis");
        assertNotEquals(0, first);
        // The 5 ms pause means a second write would store a different millisecond value, which
        // keeps the equality check below meaningful.
        Thread.sleep(5);
        AdjustApplication app = (AdjustApplication) RuntimeEnvironment.getApplication();
        // A direct second onCreate stands in for a later launch. The stored time must not be
        // overwritten.
        app.onCreate();
        assertEquals(first, AdjustPrefs.getLong(app, "timeMillis"));
    }
}
