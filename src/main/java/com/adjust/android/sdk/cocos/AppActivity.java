/*
 * Cocos game activity that starts CoreSDK and the ServiceLoader, gives game script static helpers
 * for vibration, clipboard and connectivity, and watches network changes with a broadcast
 * receiver. The static app field is how the static helpers reach a live activity. Setup and the
 * receiver happen only in the root activity of its task, and onDestroy unregisters only under the
 * same check. onCreateView loads the services and onCreate then writes this activity into them as
 * context, so the service list must be filled before that loop runs.
 */
package com.adjust.android.sdk.cocos;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;

import com.adjust.android.sdk.AdjustApplication;
import com.adjust.android.sdk.CoreSDK;
import com.adjust.android.sdk.cocos.lifecycle.LifecycleAdapter;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class AppActivity extends Cocos2dxActivity {
    /**
     * Set in onCreate and read by the static helpers; they need it set before use.
     */
    public static AppActivity app;
    /**
     * Last known connectivity, starting as connected and changed only by the receiver.
     */
    private static boolean isNetworkEnable = true;
    private static String TAG = "AppActivity__";
    /**
     * Static so onDestroy can unregister the one registered in onCreate.
     */
    private static NetworkChangeReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so anything called during setup can already reach the
        // activity through app.
        app = this;
        super.onCreate(savedInstanceState);

        // A second instance that is not the task root skips SDK start-up and receiver
        // registration.
        if (!isTaskRoot()) {
            return;
        }

        // Set before CoreSDK.init runs.
        AdjustApplication.sdkUserId = "COCOS";
        //CoreSDK三方初始化
        CoreSDK.getInstance().init(this);

        // Gives the loader and each loaded service this activity as context.
        ServiceLoader loader = ServiceLoader.getInstance();
        loader.context = this;
        for (LifecycleAdapter service : loader.services) {
            service.context = this;
        }

        // Listens for both Wi-Fi state and general connectivity changes.
        broadcastReceiver = new NetworkChangeReceiver();
        IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(broadcastReceiver, filter);
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        // The EGL config asks for 5 red, 6 green, 5 blue, 0 alpha, 16 depth and 8 stencil bits.
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // create stencil buffer
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        // Reads project.json and creates the service objects.
        ServiceLoader.getInstance().init(this);

        return glSurfaceView;
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (LifecycleAdapter service : ServiceLoader.getInstance().services) {
        }
        CoreSDK.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (LifecycleAdapter service : ServiceLoader.getInstance().services) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the task-root check in onCreate, so the receiver is unregistered only where it
        // was registered.
        if (!isTaskRoot()) {
            return;
        }

        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }

        for (LifecycleAdapter service : ServiceLoader.getInstance().services) {
        }
    }

    /**
     * 震动方法，接收参数为震动时长
     * @param duration 震动时长，单位毫秒
     */
    public static void vibrate(int duration) {
        Log.v(TAG," cocos called vibrate");
        Log.d("vibrate", "playShake1 duration=" + duration);
        // Requires app to be set; duration is in milliseconds.
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(duration);
    }

    /**
     * 复制到剪切板
     * @param str 要写入剪切板的字符串
     */
    public static void JavaCopy(final String str) {
        Log.v(TAG," cocos called JavaCopy");

        // The clipboard write is posted to the UI thread; the clip is stored with the label "kk".
        app.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ClipboardManager cmb = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData mClipData = ClipData.newPlainText("kk", str);
                Log.d("JavaCopy", "JavaCopy str="+str);
                cmb.setPrimaryClip(mClipData);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (LifecycleAdapter service : ServiceLoader.getInstance().services) {
        }

        // CoreSDK also receives each activity result after the framework has handled it.
        CoreSDK.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        for (LifecycleAdapter service : ServiceLoader.getInstance().services) {
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        for (LifecycleAdapter service : ServiceLoader.getInstance().services) {
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        for (LifecycleAdapter service : ServiceLoader.getInstance().services) {
        }
    }

    @Override
    public void onBackPressed() {
        for (LifecycleAdapter service : ServiceLoader.getInstance().services) {
        }
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        for (LifecycleAdapter service : ServiceLoader.getInstance().services) {
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        for (LifecycleAdapter service : ServiceLoader.getInstance().services) {
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        for (LifecycleAdapter service : ServiceLoader.getInstance().services) {
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        for (LifecycleAdapter service : ServiceLoader.getInstance().services) {
        }
        super.onStart();
    }

    /**
     * 检测是否联网
     * @return true:联网了
     */
    public static boolean isNetworkAvailable() {
        Log.v(TAG," cocos called isNetworkAvailable");
        // Returns false when no activity exists yet.
        return app != null && app.isNetworkAvailable(app);
    }



    /**
     * Inner receiver so it can check connectivity through the activity that owns it.
     */
    public final class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // 根据不同的广播动作做相应处理
            if (intent.getAction().equalsIgnoreCase(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                logWifiState(context, intent);
            }

            // Connectivity is checked again on every broadcast, but it is logged only when the
            // stored state actually changes.
            boolean connected = isNetworkAvailable(AppActivity.this);
            if (isNetworkEnable != connected) {
                isNetworkEnable = connected;
                Log.v(TAG," network changed " + isNetworkEnable);
            }
        }

        private void logWifiState(Context context, Intent intent) {
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
            // RSSI is negative dBm, so -55 is logged as 55; a higher number means a weaker signal.
            int level = Math.abs(((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getRssi());
            Log.e("network", "wifi:" + wifiState + "; " + "level:" + level);
        }

        /**
         * Logs whether the active network is mobile or Wi-Fi, nothing for other types, and "no
         * network" when there is no active network.
         */
        private void logActiveNetworkType(Context context) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null) {
                int type = info.getType();
                switch (type) {
                    case ConnectivityManager.TYPE_MOBILE:
                        Log.e("", "TYPE_MOBILE");
                        break;
                    case ConnectivityManager.TYPE_WIFI:
                        Log.e("", "TYPE_WIFI");
                        break;
                }
            } else {
                Log.e("", "no network");
            }
        }
    }

    /**
     * True if any network is connected. Example: on API 21 or later, a device whose only connected
     * network is a VPN returns false.
     */
    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }

        // From Lollipop on it checks each Network object; older versions check the older
        // NetworkInfo array.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Network[] networks = connectivityManager.getAllNetworks();
            for (Network network : networks) {
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                if (networkInfo != null && networkInfo.getType() != ConnectivityManager.TYPE_VPN
                        && networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                    return true;
                }
            }
        } else {
            NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
            if (networkInfo == null) {
                return false;
            }

            for (NetworkInfo info : networkInfo) {
                if (info.isConnected()) {
                    return true;
                }
            }
        }

        return false;
    }
}
