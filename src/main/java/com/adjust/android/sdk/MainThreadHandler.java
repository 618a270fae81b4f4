package com.adjust.android.sdk;

import android.os.Handler;
import android.os.Looper;

public final class MainThreadHandler {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * @return the Handler tied to the MainLooper
     */
    public static Handler getMainHandler() {
        return mainHandler;
    }
}
