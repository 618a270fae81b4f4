/*
 * Singleton bridge that the game drives. init starts AppLovin ad mediation, sets Facebook SDK
 * flags and fetches Firebase Remote Config. gameInitSuccess reads config.json, reports the plugin
 * version and device IDs to the game, and starts attribution through AppsFlyer or Adjust. The
 * game-facing onStuffTurnChanged flag is computed in sendConfig from two stored strings, an
 * attribution config and a server config, and it is sent again whenever an AppsFlyer callback or
 * the background server request changes either one. The Activity given to init is kept and used by
 * every later method, so init must run first.
 */
package com.adjust.android.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;

import com.adjust.android.sdk.callback.SDKCallbackManager;
import com.adjust.android.sdk.ads.BannerAdManager;
import com.adjust.android.sdk.ads.RewardedAdManager;
import com.adjust.android.sdk.ads.InterstitialAdManager;
import com.adjust.android.sdk.event.AdEventReporter;
import com.adjust.android.sdk.util.AdjustPrefs;
import com.adjust.android.sdk.model.ConfigBean;
import com.adjust.android.sdk.pay.GooglePayManager;
import com.adjust.sdk.Adjust;
import com.applovin.sdk.AppLovinSdk;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class CoreSDK {

    /**
     * Prefs key for the attribution config when Adjust is the source; this class only reads it,
     * with "default" as the fallback.
     */
    public static final String ADJUST_CONFIG = "adjust_config";
    /**
     * Prefs key for the last "redeem" value returned by the server config request; reads fall back
     * to "default" until a fetch succeeds.
     */
    public static final String SERVER_CONFIG = "server_config";
    private static final String TAG = "AdjustSDK";
    /**
     * Prefs key for the AppsFlyer-derived config, written as "open" or "close" from the af_status
     * conversion field.
     */
    private static final String APPSFLYER_CONFIG = "appsflyer_config";

    /**
     * Created lazily by getInstance; every caller shares the one instance and its state.
     */
    private static CoreSDK instance;
    /**
     * Set by init and used by all later calls; before init it is null, so the other methods would
     * fail on it.
     */
    private Activity activity;
    /**
     * Lets onConversionDataSuccess act only on its first call for this instance; later calls
     * return at once.
     */
    private boolean firstOpen = true;
    /**
     * Set in gameInitSuccess to "appsflyer" or "adjust"; it is sent in the server URL and decides
     * which stored attribution config getServerConfig pairs with the server value. It stays empty
     * if config.json has neither key.
     */
    private String attributionSource = "";
    /**
     * Kept as a field because the asynchronous completion listener reads values back from it.
     */
    private FirebaseRemoteConfig mFirebaseRemoteConfig;

    private CoreSDK() {
    }

    /**
     * 初始化所有广告平台
     */

    public void init(Activity _activity) {
        Log.e(TAG, "sdk_init::0.6");

        activity = _activity;


        // AppLovin setup is isolated so an exception there is only logged and the Facebook and
        // Firebase steps below still run.
        try {
            initAppLovinSDK();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        initFB();
        initFirebaseConfig();
    }

    /**
     * Checks by reflection that the Facebook SDK class is on the classpath, and only then turns on
     * automatic app events and advertiser ID collection and logs the app ID.
     */
    private void initFB() {
        boolean isFBAvaliable = false;
        try {
            Class.forName("com.facebook.FacebookSdk");
            isFBAvaliable = true;
        } catch (Exception exception) {

        }
        if (isFBAvaliable) {
            FacebookSdk.setAutoLogAppEventsEnabled(true);
            FacebookSdk.setAdvertiserIDCollectionEnabled(true);
            Log.e(TAG, "fb init success::" + FacebookSdk.isInitialized() + "::" + FacebookSdk.getApplicationId());
            String token;
            // A client token lookup failure is only logged, so init carries on.
            try {
                token = FacebookSdk.getClientToken();
                Log.e(TAG, "fb init success::" + token);
            } catch (Exception ex) {
                Log.e(TAG, "client token::" + ex.getMessage());
            }

        }
    }


    private void initFirebaseConfig() {
//        Configure Firebase Remote Config settings
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // 60 * 60 * 1 = 3600 seconds, so fetches within an hour of the last successful one are
        // served from cached values.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(60 * 60 * 1).build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);

        // The fetch starts right after the settings call, without waiting for that call's task to
        // finish.
        getFirebaseConfig();

    }

    /**
     * Fetches and activates asynchronously. On success it logs every key as a string, then reads
     * the key equal to the device locale's country code, e.g. "US" for en_US. A non-empty value
     * replaces AdjustApplication.adRevenueThresholds; an empty or missing value leaves it as it
     * was. A failed task is ignored.
     */
    private void getFirebaseConfig() {
        mFirebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(@NonNull @NotNull Task<Boolean> task) {
                        if (task.isSuccessful()) {
                            boolean updated = task.getResult();
                            Log.d(TAG, "Config params updated: " + updated);
                            Map<String, FirebaseRemoteConfigValue> map = mFirebaseRemoteConfig.getAll();
                            Map<String, String> map1 = new HashMap<>();
                            for (Map.Entry<String, FirebaseRemoteConfigValue> entry : map.entrySet()) {
                                map1.put(entry.getKey(), entry.getValue().asString());
                            }
                            Log.d(TAG, "Config::" + new JSONObject(map1).toString());
                            String thresholds = mFirebaseRemoteConfig.getString(activity.getResources().getConfiguration().locale.getCountry());

                            if (!TextUtils.isEmpty(thresholds)) {
                                AdjustApplication.adRevenueThresholds = thresholds;
                                Log.d(TAG, "thresholds::" + thresholds);
                            }

                        }
                    }
                });
    }

    /**
     * Double-checked locking: the lock is taken only while the instance is still null, and the
     * second check stops two racing threads from each creating one.
     */
    public static CoreSDK getInstance() {
        if (null == instance) {
            synchronized (CoreSDK.class) {
                if (null == instance) {
                    instance = new CoreSDK();
                }
            }
        }
        return instance;
    }


    /**
     * Called by the game once it has finished starting. Everything after the config check sits in
     * one try, so any exception skips the remaining steps and is only printed.
     */
    public void gameInitSuccess() {
        Log.e(TAG, "game_init");
        try {
            ConfigBean cfBean = ConfigBean.load(activity);
            // With no config.json or no project section, the game gets onPluginInitFailed with a
            // setup hint and nothing else runs.
            if (cfBean == null || cfBean.getProject() == null) {
                initFail("请依照文档将config.json文件放在项目的assets目录中");
                return;
            }
            // The OK-state request is a blocking HTTP call, so it runs on its own thread; its
            // result reaches the game later as an okState callback.
            new Thread(() -> {
                if (cfBean.getProject().isUseOK()) {
                    getOKState();
                }
            }).start();

            if (cfBean.getGooglePayModel() != null && cfBean.getGooglePayModel().isUseful()) {
                //初始化GooglePay
                GooglePayManager.getInstance().init(activity);
            }
            String packageName = activity.getPackageName();
            // Sends the app's versionName to the game as onPluginInitSuccess; if the package
            // lookup fails, the callback is skipped and only the trace is printed.
            try {
                PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(packageName, 0);
                String versionName = packageInfo.versionName;
                SDKCallbackManager.getInstance().callbackToGame("onPluginInitSuccess", versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            ConfigBean.ProjectBean projectBean = cfBean.getProject();
            String appsFlyerKey = projectBean.getId1();
            String adjustkey = projectBean.getId2();

            String serverConfig = AdjustPrefs.getString(activity, SERVER_CONFIG, "default");

            // An AppsFlyer key takes precedence over an Adjust key. If both are empty, no
            // attribution starts, no server config is requested and no stuff status is sent.
            if (!TextUtils.isEmpty(appsFlyerKey)) {//优先用appsflyer
                attributionSource = "appsflyer";
                String afConfig = AdjustPrefs.getString(activity, APPSFLYER_CONFIG, "default");
                initAppsFlyerSDK(activity, appsFlyerKey);
                // Uses the values stored on earlier launches first; AppsFlyer callbacks and the
                // server reply then overwrite them.
                initServeConfig(afConfig, serverConfig);
            } else if (!TextUtils.isEmpty(adjustkey)) {
                attributionSource = "adjust";
                String adConfig = AdjustPrefs.getString(activity, ADJUST_CONFIG, "default");
                initServeConfig(adConfig, serverConfig);
            }


            if (projectBean.isTest()) {
                // addContentView has to run on the UI thread, and gameInitSuccess may be called
                // from another thread.
                activity.runOnUiThread(() -> addTestButton(activity));
            }

            // The GAID is read from prefs rather than from the system, so it is empty unless
            // something else has stored it.
            String gaid = AdjustPrefs.getString(activity, "gaid", "");
            String idfv = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            String adid = Adjust.getAdid();

            // Only non-empty IDs go into the JSON: the stored GAID under "idfa", ANDROID_ID under
            // "idfv" and the Adjust ID under "adid". If all three are empty, the sdkIDs callback
            // is skipped.
            JSONObject idsObject = new JSONObject();
            if (!TextUtils.isEmpty(gaid)) {
                idsObject.put("idfa", gaid);
            }
            if (!TextUtils.isEmpty(idfv)) {
                idsObject.put("idfv", idfv);
            }
            if (!TextUtils.isEmpty(adid)) {
                idsObject.put("adid", adid);
            }

            if (idsObject.length() != 0) {
                SDKCallbackManager.getInstance().callbackToGame("sdkIDs", idsObject.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * First sends the flag from the given cached values, so the game gets a state without waiting
     * for the network. It then builds the config URL with empty idfv and idfa fields, where only
     * media_source is URL-encoded, and fetches it on a new thread. An exception while building the
     * URL is reported to the game as onPluginInitFailed.
     */
    public void initServeConfig(String attributionConfig, String serverConfig) {
        sendConfig(attributionConfig, serverConfig);

        try {
            String url = "https://service.example/sdkconfig?package_name=" + activity.getPackageName() + "&distinct_id=" + SensorsDataAPI.sharedInstance().getDistinctId() + "&gaid=" +
                    AdjustPrefs.getString(activity, "gaid", "") + "&idfv=" + "&idfa=" + "&attribution=" + attributionSource + "&media_source=" + URLEncoder.encode(AdjustPrefs
                    .getString(activity, "media_source", ""), "UTF-8");
            new Thread(() -> getServerConfig(url)).start();
        } catch (Exception e) {
            initFail(e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Adds a full-width button on top of the activity's content. A click forces the stuff status
     * to true and hides the button, so each added button works once.
     */
    private void addTestButton(final Activity activity) {
        // Add button to change stuff state
        Button button = new Button(activity);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );

        button.setText("切换兑换");
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                CoreSDK.getInstance().changeStuffStatus(true);
                v.setVisibility(View.GONE); // After pressing hide it
            }
        });

        activity.addContentView(button, layoutParams);
    }

    /**
     * 初始化失败，返回错误信息
     *
     * @param errorMsg
     */
    private void initFail(String errorMsg) {
        SDKCallbackManager.getInstance().callbackToGame("onPluginInitFailed", errorMsg);
    }

    /**
     * Registers a conversion listener that turns AppsFlyer attribution into the stored
     * APPSFLYER_CONFIG and sends the recomputed flag.
     */
    private void initAppsFlyerSDK(Activity context, String appsFlyerKey) {
        Log.e(TAG, "initAppsFlyerSDK::" + appsFlyerKey);
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                // Only the first conversion callback of this session is handled
                if (!firstOpen) {
                    return;
                }
                firstOpen = false;
                Set<String> keys = conversionData.keySet();
                // Only an explicit Boolean false counts as a repeat launch; if the key is missing
                // or not a Boolean, the data is handled as a first launch.
                if (keys.contains("is_first_launch")) {
                    Object isFirstLaunch = conversionData.get("is_first_launch");
                    if (isFirstLaunch instanceof Boolean && !(Boolean) isFirstLaunch) {
                        Log.e(TAG, "非第一次启动");
                        String serverConfig = AdjustPrefs.getString(context, SERVER_CONFIG, "default");
                        String afConfig = AdjustPrefs.getString(context, APPSFLYER_CONFIG, "default");
                        // On a repeat launch the stored values are sent again and the method
                        // returns, so the config saved on the first launch is not recomputed.
                        sendConfig(afConfig, serverConfig);
                        return;
                    }
                }
                // The media source becomes a Sensors Data super property and is also saved in
                // prefs, where initServeConfig reads it for the server URL; with no media_source
                // key, "organic" is used.
                JSONObject properties = new JSONObject();
                try {
                    if (keys.contains("media_source")) {
                        // String concatenation turns a null map value into the text "null" instead
                        // of throwing.
                        String mediaSource = "" + conversionData.get("media_source");
                        properties.put("$media_source", mediaSource);
                        AdjustPrefs.putString(context, "media_source", mediaSource);
                    } else {
                        properties.put("$media_source", "organic");
                        AdjustPrefs.putString(context, "media_source", "organic");
                    }
                    SensorsDataAPI.sharedInstance().registerSuperProperties(properties);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.e(TAG, "第一次启动");
                // The full raw conversion map is reported as an "appsflyer" event before the
                // per-key loop.
                AdEventReporter.getInstance().trackEvent("appsflyer", conversionData);
                for (String key : keys) {
                    Log.d(TAG, "attribute_conversion: " + key + " = " + conversionData.get(key));
                    // af_status equal to "Organic" gives "close"; any other value, e.g.
                    // "Non-organic", gives "open". The result is saved and then combined with the
                    // stored server config.
                    if ("af_status".equals(key)) {
                        String serverConfig = AdjustPrefs.getString(context, SERVER_CONFIG, "default");
                        String afConfig;
                        if ("Organic".equals(conversionData.get(key))) {
                            Log.e(TAG, "自然安装");
                            afConfig = "close";
                        } else {
                            afConfig = "open";
                        }
                        AdjustPrefs.putString(context, APPSFLYER_CONFIG, afConfig);
                        sendConfig(afConfig, serverConfig);
                    }
                }
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                Log.d(TAG, "error getting conversion data: " + errorMessage);
                Map<String, Object> params = new HashMap<>();
                params.put("errorMessage", errorMessage);
                AdEventReporter.getInstance().trackEvent("onConversionDataFail", params);
                String serverConfig = AdjustPrefs.getString(context, SERVER_CONFIG, "default");
                String afConfig = AdjustPrefs.getString(context, APPSFLYER_CONFIG, "default");
                sendConfig(afConfig, serverConfig);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
                for (String key : attributionData.keySet()) {
                    Log.d(TAG, "attribute_open: " + key + " = " + attributionData.get(key));
                }
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.d(TAG, "error onAttributionFailure : " + errorMessage);
                Map<String, Object> params = new HashMap<>();
                params.put("errorMessage", errorMessage);
                AdEventReporter.getInstance().trackEvent("onAttributionFailure", params);
                String serverConfig = AdjustPrefs.getString(context, SERVER_CONFIG, "default");
                String afConfig = AdjustPrefs.getString(context, APPSFLYER_CONFIG, "default");
                sendConfig(afConfig, serverConfig);
            }
        };
        // The listener is registered in init, before start begins tracking, so the first
        // conversion result reaches it.
        AppsFlyerLib.getInstance().init(appsFlyerKey, conversionListener, context);
        AppsFlyerLib.getInstance().start(context);
    }

    /**
     * Reads config from ConfigBean.getConfig and returns quietly if it or its AppLovin section is
     * missing. Each ad unit is set up inside the initialization callback, and only when its ID is
     * non-empty.
     */
    private void initAppLovinSDK() {
        ConfigBean configBean = ConfigBean.getConfig();
        if (configBean == null) {
            return;
        }
        ConfigBean.AppLovinBean appLovinBean = configBean.getApplovin();
        if (appLovinBean == null) {
            return;
        }
        // The mediation provider is set before initializeSdk so the SDK starts in MAX mode.
        AppLovinSdk.getInstance(activity).setMediationProvider("max");
        AppLovinSdk.initializeSdk(activity, configuration -> {
            if (appLovinBean.isDebug()) {
                AppLovinSdk.getInstance(activity).showMediationDebugger();
            }
            Log.d(TAG, "AppLovin SDK is initialized, start loading ads");

            String videoUnitId = appLovinBean.getVideo();
            if (videoUnitId != null && !videoUnitId.isEmpty()) {
                RewardedAdManager rewardedAdManager = RewardedAdManager.getInstance();
                rewardedAdManager.adUnitId = videoUnitId;
                rewardedAdManager.loadRewardedAd(activity);
            }

            String interUnitId = appLovinBean.getInter();
            if (interUnitId != null && !interUnitId.isEmpty()) {
                InterstitialAdManager interstitialAdManager = InterstitialAdManager.getInstance();
                interstitialAdManager.adUnitId = interUnitId;
                interstitialAdManager.initAd(activity);
            }

            String bannerUnitId = appLovinBean.getBanner();
            if (bannerUnitId != null && !bannerUnitId.isEmpty()) {
                BannerAdManager bannerAdManager = BannerAdManager.getInstance();
                bannerAdManager.adUnitId = bannerUnitId;
                // The banner is attached to the activity's root content view.
                ViewGroup contentView = activity.findViewById(android.R.id.content);
                bannerAdManager.createBanner(activity, contentView);
            }
        });
    }

    /**
     * 跳转到商店
     */
    public void toStore() {
        try {
            // Targets the Play Store package explicitly; if the store is not installed,
            // startActivity throws and the exception is only printed.
            Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
            Intent googleMarketIntent = new Intent(Intent.ACTION_VIEW, uri);
            googleMarketIntent.setPackage("com.android.vending");
            googleMarketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(googleMarketIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 展示广告聚合调试信息
     */
    public void showADDebug() {
        // The debugger is shown only after the SDK reports that it is initialized; otherwise the
        // call does nothing.
        if (AppLovinSdk.getInstance(activity).isInitialized()) {
            AppLovinSdk.getInstance(activity).showMediationDebugger();
        }

    }

    /**
     * 跳转网页
     *
     * @param webUrl
     */
    public void jumpWeb(String webUrl) {
        // Null or empty URLs are ignored; if no app can handle the VIEW intent, the exception is
        // only printed.
        if (TextUtils.isEmpty(webUrl)) {
            return;
        }
        try {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            Uri content_url = Uri.parse(webUrl);
            intent.setData(content_url);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    ///生命周期回调

    public void onCreate(Activity activity, Bundle savedInstanceState) {
    }

    public void onStart(Activity activity) {

    }

    /**
     * The first resume after the app starts is skipped, so the subscription status is refreshed
     * only when the user comes back to the activity.
     */
    public void onResume(Activity activity) {

        if (!launch) {
            GooglePayManager.getInstance().backAndGetSubStatus();
        }
        launch = false;
    }

    /**
     * Starts true and is cleared on the first onResume.
     */
    private boolean launch = true;

    public void onPause(Activity activity) {

    }

    public void onStop(Activity activity) {

    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public void onDestroy(Activity activity) {

    }


    /**
     * Sends the flag to the game as the string "true" or "false".
     */
    public void changeStuffStatus(boolean selected) {
        SDKCallbackManager sdkCallbackManager = SDKCallbackManager.getInstance();
        sdkCallbackManager.callbackToGame("onStuffTurnChanged", String.valueOf(selected));
    }

    /**
     * The flag is true only when both values are exactly "open"; e.g. ("open", "default") and
     * ("close", "open") both give false.
     */
    private void sendConfig(String afConfig, String serverConfig) {
        changeStuffStatus("open".equals(afConfig) && "open".equals(serverConfig));
    }


    // 计费相关

    private void submitData(String url) {
        BufferedReader bufferedReader = null;

        try {
            URL url1 = new URL(url);
            HttpURLConnection httpURLConnection = (HttpURLConnection) url1.openConnection();
            // Only a read timeout of 5000 ms is set.
            httpURLConnection.setReadTimeout(5000);
            httpURLConnection.setRequestMethod("GET");
            InputStream inputStream = httpURLConnection.getInputStream();
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuffer stringBuffer = new StringBuffer();
            String str;

            while ((str = bufferedReader.readLine()) != null) {
                stringBuffer.append(str);
            }

            String jsonStr = stringBuffer.toString();
            // HttpURLConnection.getInputStream throws for 4xx and 5xx responses, so those end in
            // the catch; the 200 check here filters out any other status.
            int responseCode = httpURLConnection.getResponseCode();
            if (responseCode == 200) {
                Log.e(TAG, "提交成功：：" + jsonStr);

                AdjustPrefs.putString(activity, "orderId", jsonStr);
            }
            Log.e(TAG, jsonStr);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Blocking GET for the package's OK state; on HTTP 200 the raw body is passed unchanged to the
     * game as okState. It is run only from the thread started in gameInitSuccess.
     */
    private void getOKState() {

        BufferedReader bufferedReader = null;

        try {
            String url = "https://service.example/google_pay?action=okstate&package=" + activity.getPackageName();
            URL url1 = new URL(url);
            HttpURLConnection httpURLConnection = (HttpURLConnection) url1.openConnection();
            httpURLConnection.setReadTimeout(5000);
            httpURLConnection.setRequestMethod("GET");
            InputStream inputStream = httpURLConnection.getInputStream();
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuffer stringBuffer = new StringBuffer();
            String str;

            while ((str = bufferedReader.readLine()) != null) {
                stringBuffer.append(str);
            }

            String jsonStr = stringBuffer.toString();
            int responseCode = httpURLConnection.getResponseCode();
            if (responseCode == 200) {
                SDKCallbackManager callbackManager = SDKCallbackManager.getInstance();
                callbackManager.callbackToGame("okState", jsonStr);
            }
            Log.e(TAG, "getOKState::code=" + responseCode + "result::" + jsonStr);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }


    /**
     * Blocking GET that reads "redeem" from the JSON reply, saves it as the server config, sends
     * the flag and reports a server_config event. If "redeem" is missing, getString throws, so
     * that case ends in the catch.
     */
    private void getServerConfig(String url) {
        BufferedReader bufferedReader = null;

        try {
            Log.e(TAG, "getServerConfig::" + url);
            URL url1 = new URL(url);
            HttpURLConnection httpURLConnection = (HttpURLConnection) url1.openConnection();
            httpURLConnection.setReadTimeout(5000);
            httpURLConnection.setRequestMethod("GET");
            InputStream inputStream = httpURLConnection.getInputStream();
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuffer stringBuffer = new StringBuffer();
            String str;

            while ((str = bufferedReader.readLine()) != null) {
                stringBuffer.append(str);
            }

            String jsonStr = stringBuffer.toString();
            int responseCode = httpURLConnection.getResponseCode();
            if (responseCode == 200) {
                JSONObject jsonObject = new JSONObject(jsonStr);
                String serverConfig = jsonObject.getString("redeem");
                // Pairs the server value with the stored config of the active source; e.g. source
                // "appsflyer" with a stored "open" and redeem "open" gives true, while any other
                // source value reads the AppsFlyer key.
                String attributionConfig = "adjust".equals(attributionSource) ? AdjustPrefs.getString(activity, ADJUST_CONFIG,
                        "default") : AdjustPrefs.getString(activity


                        , APPSFLYER_CONFIG, "default");
                // Saved before sending, so later AppsFlyer callbacks combine with this value.
                AdjustPrefs.putString(activity, SERVER_CONFIG, serverConfig);
                sendConfig(attributionConfig, serverConfig);

                HashMap<String, Object> params = new HashMap<>();
                params.put("redeem", serverConfig);
                AdEventReporter.getInstance().trackEvent("server_config", params);
            }
            Log.e(TAG, jsonStr);

        } catch (Exception e) {
            // Network errors, timeouts, error statuses and malformed JSON are reported as
            // get_server_error; the stored server config is left unchanged.
            e.printStackTrace();

            HashMap<String, Object> params = new HashMap<>();
            params.put("error_msg", e.getMessage());
            AdEventReporter.getInstance().trackEvent("get_server_error", params);
        } finally {
            if (bufferedReader != null) {
                try {
                    //关闭
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

}
