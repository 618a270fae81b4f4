// Stand-in for Firebase (the served AARs stop the app at start without the Android build's manifest merge, and the service cannot be had): the app.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    public static FirebaseApp initializeApp(Context context) {
        return new FirebaseApp();
    }
}
