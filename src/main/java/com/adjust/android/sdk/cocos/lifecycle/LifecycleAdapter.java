/*
 * Implements every LifecycleListener hook as an empty final method and keeps only the context
 * passed to setContext. Because all the hooks are final, subclasses cannot override them; they can
 * only read the stored context.
 */
package com.adjust.android.sdk.cocos.lifecycle;

import android.content.Context;

public abstract class LifecycleAdapter implements LifecycleListener {
    /**
     * Public, so code outside the class reads it directly; the private getter returns the same
     * value.
     */
    public Context context = null;

    private Context getContext() {
        return context;
    }

    @Override
    public final void setContext(Context context) {
        this.context = context;
    }

    @Override
    public final void onCreate() {
    }

    @Override
    public final void onStart() {
    }

    @Override
    public final void onResume() {
    }

    @Override
    public final void onPause() {
    }

    @Override
    public final void onStop() {
    }

    @Override
    public final void onDestroy() {
    }

    @Override
    public final void onRestart() {
    }

    @Override
    public final void onSaveInstanceState() {
    }

    @Override
    public final void onLowMemory() {
    }

    @Override
    public final void onConfigurationChanged() {
    }

    @Override
    public final void onNewIntent() {
    }

    @Override
    public final void onActivityResult() {
    }

    @Override
    public final void onBackPressed() {
    }
}
