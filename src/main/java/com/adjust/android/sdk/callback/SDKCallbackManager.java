/*
 * Passes a method name and a JSON string from Java to the Cocos JavaScript side by evaluating a
 * call on cc.AdjustCallbackManager on the GL thread. Nothing happens while there is no Cocos
 * activity, and errors, including a missing Cocos class, are printed rather than thrown.
 */
package com.adjust.android.sdk.callback;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class SDKCallbackManager {
    private static SDKCallbackManager manager = new SDKCallbackManager();

    private SDKCallbackManager() {

    }

    public static SDKCallbackManager getInstance() {
        return manager;
    }

    public void callbackToGame(String method, String jsonString) {
        callbackToCocos(method, jsonString);
    }

    private void callbackToCocos(final String method, final String jsonString) {
        try {
            // No activity means no running game to receive the call.
            if (Cocos2dxHelper.getActivity() == null) {
                return;
            }

            // Example: method onX with payload {"a":1} evaluates
            // cc.AdjustCallbackManager.onX("{\"a\":1}"); the method name is inserted unescaped, so
            // it must be a plain JavaScript identifier.
            Cocos2dxHelper.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    // escape backslashes before quotes so the payload stays inside the JS string literal
                    Cocos2dxJavascriptJavaBridge.evalString("cc.AdjustCallbackManager." + method + "(\""
                            + jsonString.replace("\\", "\\\\").replace("\"", "\\\"") + "\")");
                }
            });
        } catch (NoClassDefFoundError error) {
            error.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
