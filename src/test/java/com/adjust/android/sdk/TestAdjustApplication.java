package com.adjust.android.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.facebook.internal.FacebookInitProvider;

import org.robolectric.Robolectric;

/**
 * The app as a device starts it: permissions granted at install, and the manifest's content
 * providers created before Application.onCreate, which Robolectric leaves out.
 */
public class TestAdjustApplication extends AdjustApplication {
    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.VIBRATE);
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.adjust.android.sdk.FacebookInitProvider");
        super.onCreate();
    }
}
