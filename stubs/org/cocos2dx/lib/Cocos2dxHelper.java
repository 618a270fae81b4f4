// Stand-in for the Cocos2d-x engine's helper: knows the running activity; with no GL thread here,
// runOnGLThread runs the task at once on the caller's thread.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxHelper {
    private static Activity activity;

    static void init(Activity activity) {
        Cocos2dxHelper.activity = activity;
    }

    public static Activity getActivity() {
        return activity;
    }

    public static void runOnGLThread(Runnable runnable) {
        runnable.run();
    }
}
