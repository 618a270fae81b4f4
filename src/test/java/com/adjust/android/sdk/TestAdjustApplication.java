package com.adjust.android.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.android.billingclient.api.BillingClient;
import com.applovin.sdk.AppLovinSdk;
import com.facebook.internal.FacebookInitProvider;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.robolectric.Robolectric;

/**
 * The app as a device starts it: permissions granted at install, and the manifest's content
 * providers created before Application.onCreate, which Robolectric leaves out. Each test is a new
 * process start, with the stand-in services as they first answer.
 */
public class TestAdjustApplication extends AdjustApplication {
    @Override
    public void onCreate() {
        AppLovinSdk.fill = true;
        AppLovinSdk.revenue = 0;
        AppLovinSdk.userClicks = false;
        BillingClient.reset();
        FirebaseRemoteConfig.remoteValues.clear();
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.VIBRATE);
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.adjust.android.sdk.FacebookInitProvider");
        super.onCreate();
    }
}
