// Stand-in for the Cocos2d-x JS bridge: logs the script the game would run (tag "evalString").
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {

    public static void evalString(String value) {
        Log.i("evalString", value);
    }
}
