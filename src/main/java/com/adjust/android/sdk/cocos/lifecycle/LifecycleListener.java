/*
 * Declares activity lifecycle hooks that take no arguments, so implementations learn only that an
 * event happened, plus setContext for supplying a Context.
 */
package com.adjust.android.sdk.cocos.lifecycle;

import android.content.Context;

public interface LifecycleListener {

    void onCreate();

    void onStart();

    void onResume();

    void onPause();

    /**
     * The one hook with a parameter; it gives the listener the Context it works with.
     */
    void setContext(Context context);

    void onStop();

    void onDestroy();

    void onRestart();

    void onSaveInstanceState();

    void onLowMemory();

    void onConfigurationChanged();

    void onNewIntent();

    void onActivityResult();

    void onBackPressed();
}
