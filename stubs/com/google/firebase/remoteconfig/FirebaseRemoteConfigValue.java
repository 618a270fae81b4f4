// Stand-in for Firebase (the served AARs stop the app at start without the Android build's manifest merge, and the service cannot be had): one Remote Config value.
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigValue {
    String asString();
}
