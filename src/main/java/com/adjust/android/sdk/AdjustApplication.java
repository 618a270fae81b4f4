/*
 * Application subclass that starts the app's analytics and attribution services, all from
 * onCreate. A project config drives it: its data URL, flush settings, Umeng key and Adjust token
 * turn each service on or tune it. A background thread reads the Google advertising ID while the
 * main thread runs on. The Adjust attribution listener also runs apart from that thread. Both
 * paths store IDs in AdjustPrefs and both send an "sdkIDs" callback to the game, so whichever runs
 * second can report the ID the other one saved. The private init helpers below repeat blocks that
 * onCreate runs inline.
 */
package com.adjust.android.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.multidex.MultiDex;

import com.adjust.android.sdk.callback.SDKCallbackManager;
import com.adjust.android.sdk.event.AdEventReporter;
import com.adjust.android.sdk.event.UmEventReporter;
import com.adjust.android.sdk.util.AdjustPrefs;
import com.adjust.android.sdk.model.ConfigBean;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;
import com.sensorsdata.analytics.android.sdk.SAConfigOptions;
import com.sensorsdata.analytics.android.sdk.SensorsAnalyticsAutoTrackEventType;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Application entry point. onCreate starts Firebase, Sensors Data, Umeng and Adjust.
 * adRevenueThresholds and sdkUserId are public statics for other code to read.
 */
public class AdjustApplication extends Application {

    /**
     * Set in onCreate, so it holds the running Application only after onCreate has begun.
     */
    public static Application appInstance;
    private static final String TAG = "AdjustApplication";
    public static String adRevenueThresholds;
    public static String sdkUserId;

    @Override
    protected void attachBaseContext(Context base) {
        // Installs MultiDex right after the base context is attached, so classes in secondary dex
        // files can load before onCreate runs.
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        boolean flag = false;
        // Probes for the Firebase class by reflection, so FirebaseApp.initializeApp is only called
        // when the class can be loaded.
        try {
            Class.forName("com.google.firebase.FirebaseApp");
            flag = true;
        } catch (ClassNotFoundException e) {
            flag = false;
        }

        if (flag) {
            FirebaseApp.initializeApp(this);
        }

        appInstance = this;
        try {
            // If loading the config throws IOException, the catch at the end of this method skips
            // Sensors Data, Umeng and Adjust setup entirely. A null config or null project instead
            // leaves the defaults and skips only the parts that need it.
            ConfigBean configBean = ConfigBean.load(this);
            //神策
            String SERVER_URL = "https://sdkdebugtest.datasink.sensorsdata.cn/sa?project=default&token=YOUR_SA_TOKEN";
            // The built-in server URL is used unless the project supplies a non-empty data URL.
            if (configBean != null && configBean.getProject() != null && !TextUtils.isEmpty(configBean.getProject().getDataUrl())){
                SERVER_URL = configBean.getProject().getDataUrl();
            }
            Log.e("AdjustApplication--dataUrl",SERVER_URL);
            SAConfigOptions saConfigOptions = new SAConfigOptions(SERVER_URL);
            // auto-track app start and app end
            saConfigOptions.setAutoTrackEventType(SensorsAnalyticsAutoTrackEventType.APP_START | SensorsAnalyticsAutoTrackEventType.APP_END);
            saConfigOptions.enableTrackAppCrash();
            saConfigOptions.enableLog(true);

            //开启 log
            //Open log
            SensorsDataAPI.sharedInstance().enableLog(true);

            // Flush settings are applied only when a project is present. The interval is
            // multiplied by 1000, treating the config value as seconds; for example, 15 becomes
            // 15000 milliseconds.
            if (configBean != null && configBean.getProject() != null) {
                ConfigBean.ProjectBean project = configBean.getProject();
                saConfigOptions.setFlushBulkSize(project.getFlushBulkSize());
                saConfigOptions.setFlushInterval(project.getFlushInterval() * 1000);
            }

            // Must run after every option is set on saConfigOptions, because the options are read
            // when the SDK starts.
            SensorsDataAPI.startWithConfigOptions(this, saConfigOptions);

            // 异步获取advertisingId
            //Asynchronous access to advertisingId
            new Thread(this::reportAdvertisingIds).start();

            //记录安装时间
            //Record install time
            long installeTime = AdjustPrefs.getLong(this, "timeMillis");
            // The time is written only while the stored value is 0, so the first recorded launch
            // time survives later launches.
            if (installeTime == 0) {
                long timeMillis = System.currentTimeMillis();
                Log.e(TAG, "time_" + timeMillis);
                AdjustPrefs.putLong(this, "timeMillis", timeMillis);
            }


            //um
            String umKey = "";
            if (configBean != null) {
                ConfigBean.ProjectBean project = configBean.getProject();
                if (project != null) {
                    umKey = project.getUmKey();
                }
            }
            // Umeng is initialised only for a non-empty key; a missing config or project leaves
            // umKey empty and skips it.
            if (!TextUtils.isEmpty(umKey)) {
                Locale locale = getResources().getConfiguration().locale;
                // The channel is language and country joined by an underscore, e.g. "en_US". A
                // locale with no country gives "en_".
                String channel = locale.getLanguage() + "_" + locale.getCountry();
                Log.d(TAG, "initUM::" + umKey + ", channel::" + channel);
                UMConfigure.init(this, umKey, channel, UMConfigure.DEVICE_TYPE_PHONE, "");
                MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);

                UMConfigure.setProcessEvent(true);
                UMConfigure.setLogEnabled(true);
                // Hands the Application to the Umeng event reporter, only when Umeng was actually
                // initialised.
                UmEventReporter.getInstance().application = this;
            }
            //Adjust
            if (configBean != null && configBean.getProject() != null) {
                // The project's id2 value serves as the Adjust app token. When it is empty, Adjust
                // is not started and the lifecycle callbacks below are never registered.
                String appToken = configBean.getProject().getId2();
                if (!TextUtils.isEmpty(appToken)) {
                    Log.e(TAG, "initAdjust::" + appToken);
                    AdjustConfig adjustConfig = new AdjustConfig(this, appToken, AdjustConfig.ENVIRONMENT_PRODUCTION);
                    // Asks Adjust to include cost data in attribution, which fills the costAmount
                    // and costCurrency fields read below.
                    adjustConfig.setNeedsCost(true);
                    // Change the log level.
                    adjustConfig.setLogLevel(LogLevel.WARN);
                    adjustConfig.setOnAttributionChangedListener(attribution -> {
                        // A null attribution sends "false" to the game under "onStuffTurnChanged"
                        // and stops, so nothing is stored or tracked.
                        if (attribution == null) {
                            SDKCallbackManager.getInstance().callbackToGame("onStuffTurnChanged", "false");
                            return;
                        }
                        //removed nan
                        if ("NaN".equals("" + attribution.costAmount)) {
                            // Gson rejects NaN doubles by default, so a NaN cost is replaced with
                            // 0.0 before the toJson calls below. A null cost prints as "null" and
                            // is left as is.
                            attribution.costAmount = 0.0;
                        }

                        // Called when the attribution changes.
                        Log.d(TAG, attribution.toString());
                        Log.d(TAG, new Gson().toJson(attribution));
                        // network names the install channel; "organic" marks a natural install
                        if (attribution.network == null) {
                            // Without a network name there is nothing to classify, so prefs, super
                            // properties and callbacks are all skipped.
                            return;
                        }
                        try {
                            JSONObject jsonObject = new JSONObject();

                            // This is a substring test on the lowercased name, so "Organic" and
                            // "Google Organic Search" both count as organic. Organic installs
                            // store the lowercased name and "close"; other networks store the name
                            // as given and "open".
                            if (attribution.network.toLowerCase().contains("organic")) {
                                Log.e(TAG, "自然安装::" + attribution.network.toLowerCase());
                                jsonObject.put("$media_source", "organic");
                                AdjustPrefs.putString(AdjustApplication.this, "adjust_config", "close");
                                AdjustPrefs.putString(AdjustApplication.this, "media_source", attribution.network.toLowerCase());
                            } else {
                                Log.e(TAG, "渠道安装::" + attribution.network);
                                jsonObject.put("$media_source", attribution.network);
                                AdjustPrefs.putString(AdjustApplication.this, "adjust_config", "open");
                                AdjustPrefs.putString(AdjustApplication.this, "media_source", attribution.network);
                            }
                            //存储adjust adid
                            AdjustPrefs.putString(AdjustApplication.this, "adjust_adid", Adjust.getAdid());

                            // Registers $media_source as a super property, so every later Sensors
                            // Data event carries the install channel.
                            SensorsDataAPI.sharedInstance().registerSuperProperties(jsonObject);


                            Gson gson = new Gson();

                            String json = gson.toJson(attribution);
                            Log.d(TAG, json);

                            // Round-trips the attribution through JSON to get a plain map for
                            // AdEventReporter. Gson turns numeric fields in such a map into Double
                            // values.
                            Map<String, Object> map = gson.fromJson(json, HashMap.class);
                            AdEventReporter.getInstance().trackEvent("adjust", map);

                            // Builds the channel and campaign summary for the game. ad_cost is
                            // sent as a string, e.g. "0.0" after the NaN replacement above.
                            JSONObject data = new JSONObject();
                            data.put("channel", attribution.network);
                            data.put("campaign_name", attribution.campaign);
                            data.put("adgroup_name", attribution.adgroup);
                            data.put("creative_name", attribution.creative);
                            data.put("ad_cost", attribution.costAmount + "");
                            data.put("ad_cost_currency", attribution.costCurrency);


                            SDKCallbackManager.getInstance().callbackToGame("eventCallback", data.toString());


                            // The gaid pref is written by reportAdvertisingIds on its own thread.
                            // If that thread has not finished yet, this reads "" and idfa is left
                            // out.
                            String gaid = AdjustPrefs.getString(AdjustApplication.this, "gaid", "");
                            String android_id = Settings.Secure.getString(AdjustApplication.this.getContentResolver(), Settings.Secure.ANDROID_ID);
                            String adid = Adjust.getAdid();
                            JSONObject sdkIDs = new JSONObject();
                            // Each ID is added only when non-empty, under the keys idfa, idfv and
                            // adid.
                            if (!TextUtils.isEmpty(gaid)) {
                                sdkIDs.put("idfa", gaid);
                            }

                            if (!TextUtils.isEmpty(android_id)) {
                                sdkIDs.put("idfv", android_id);
                            }
                            if (!TextUtils.isEmpty(adid)) {
                                sdkIDs.put("adid", adid);
                            }

                            // The callback is skipped when no ID at all is available.
                            if (sdkIDs.length() != 0) {
                                SDKCallbackManager.getInstance().callbackToGame("sdkIDs", sdkIDs.toString());
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    });
                    // Starts Adjust with the config. The lifecycle callbacks are registered only
                    // after this, so onResume and onPause calls follow onCreate.
                    Adjust.onCreate(adjustConfig);
                    registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds and starts Adjust with the given token and the same attribution handling as onCreate.
     * It does not register AdjustLifecycleCallbacks.
     */
    private void initAdjust(String adjustToken) {
        String appToken = adjustToken;
        Log.e(TAG, "initAdjust::" + appToken);
        AdjustConfig adjustConfig = new AdjustConfig(this, appToken, AdjustConfig.ENVIRONMENT_PRODUCTION);
        adjustConfig.setNeedsCost(true);
        // Change the log level.
        adjustConfig.setLogLevel(LogLevel.WARN);
        adjustConfig.setOnAttributionChangedListener(attribution -> {
            if (attribution == null) {
                SDKCallbackManager.getInstance().callbackToGame("onStuffTurnChanged", "false");
                return;
            }
            //removed nan
            if ("NaN".equals("" + attribution.costAmount)) {
                attribution.costAmount = 0.0;
            }

            // Called when the attribution changes.
            Log.d(TAG, attribution.toString());
            Log.d(TAG, new Gson().toJson(attribution));
            // network names the install channel; "organic" marks a natural install
            if (attribution.network == null) {
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject();

                if (attribution.network.toLowerCase().contains("organic")) {
                    Log.e(TAG, "自然安装::" + attribution.network.toLowerCase());
                    jsonObject.put("$media_source", "organic");
                    AdjustPrefs.putString(AdjustApplication.this, "adjust_config", "close");
                    AdjustPrefs.putString(AdjustApplication.this, "media_source", attribution.network.toLowerCase());
                } else {
                    Log.e(TAG, "渠道安装::" + attribution.network);
                    jsonObject.put("$media_source", attribution.network);
                    AdjustPrefs.putString(AdjustApplication.this, "adjust_config", "open");
                    AdjustPrefs.putString(AdjustApplication.this, "media_source", attribution.network);
                }
                //存储adjust adid
                AdjustPrefs.putString(AdjustApplication.this, "adjust_adid", Adjust.getAdid());

                SensorsDataAPI.sharedInstance().registerSuperProperties(jsonObject);


                Gson gson = new Gson();

                String json = gson.toJson(attribution);
                Log.d(TAG, json);

                Map<String, Object> map = gson.fromJson(json, HashMap.class);
                AdEventReporter.getInstance().trackEvent("adjust", map);

                JSONObject data = new JSONObject();
                data.put("channel", attribution.network);
                data.put("campaign_name", attribution.campaign);
                data.put("adgroup_name", attribution.adgroup);
                data.put("creative_name", attribution.creative);
                data.put("ad_cost", attribution.costAmount + "");
                data.put("ad_cost_currency", attribution.costCurrency);


                SDKCallbackManager.getInstance().callbackToGame("eventCallback", data.toString());


                String gaid = AdjustPrefs.getString(AdjustApplication.this, "gaid", "");
                String android_id = Settings.Secure.getString(AdjustApplication.this.getContentResolver(), Settings.Secure.ANDROID_ID);
                String adid = Adjust.getAdid();
                JSONObject sdkIDs = new JSONObject();
                if (!TextUtils.isEmpty(gaid)) {
                    sdkIDs.put("idfa", gaid);
                }

                if (!TextUtils.isEmpty(android_id)) {
                    sdkIDs.put("idfv", android_id);
                }
                if (!TextUtils.isEmpty(adid)) {
                    sdkIDs.put("adid", adid);
                }

                if (sdkIDs.length() != 0) {
                    SDKCallbackManager.getInstance().callbackToGame("sdkIDs", sdkIDs.toString());
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        });
        Adjust.onCreate(adjustConfig);

    }

    /**
     * Forwards activity resume and pause to Adjust so it can track sessions. All other lifecycle
     * events are ignored.
     */
    final static class AdjustLifecycleCallbacks implements ActivityLifecycleCallbacks {
        private AdjustLifecycleCallbacks() {
        }

        @Override
        public final void onActivityResumed(Activity activity) {
            // Called for every activity that resumes, not only the first.
            Adjust.onResume();
        }

        @Override
        public final void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public final void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {
            // Do nothing.
        }

        @Override
        public final void onActivityStopped(@NonNull Activity activity) {
            // Do nothing.
        }

        @Override
        public final void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {
            // Do nothing.
        }

        @Override
        public final void onActivityStarted(@NonNull Activity activity) {
            // Do nothing.
        }

        @Override
        public final void onActivityDestroyed(@NonNull Activity activity) {
            // Do nothing.
        }
    }

    /**
     * Configures and starts Sensors Data the same way as the inline block in onCreate, including
     * the config's data URL override and flush settings.
     */
    @SuppressLint("LongLogTag")
    private void initSensorsData(ConfigBean configBean) {
        //神策
        String SERVER_URL = "https://sdkdebugtest.datasink.sensorsdata.cn/sa?project=default&token=YOUR_SA_TOKEN";
        if (configBean != null && configBean.getProject() != null && !TextUtils.isEmpty(configBean.getProject().getDataUrl())) {
            SERVER_URL = configBean.getProject().getDataUrl();
        }
        Log.e("AdjustApplication--dataUrl", SERVER_URL);
        SAConfigOptions saConfigOptions = new SAConfigOptions(SERVER_URL);
        // auto-track app start and app end
        saConfigOptions.setAutoTrackEventType(SensorsAnalyticsAutoTrackEventType.APP_START | SensorsAnalyticsAutoTrackEventType.APP_END);
        saConfigOptions.enableTrackAppCrash();
        saConfigOptions.enableLog(true);

        //开启 log
        //Open log
        SensorsDataAPI.sharedInstance().enableLog(true);

        if (configBean != null && configBean.getProject() != null) {
            ConfigBean.ProjectBean project = configBean.getProject();
            saConfigOptions.setFlushBulkSize(project.getFlushBulkSize());
            saConfigOptions.setFlushInterval(project.getFlushInterval() * 1000);
        }

        SensorsDataAPI.startWithConfigOptions(this, saConfigOptions);


    }

    /**
     * Starts the advertising-ID lookup thread and stores the first install time, like the matching
     * steps in onCreate.
     */
    private void initInstallTracking() {
        // 异步获取advertisingId
        //Asynchronous access to advertisingId
        new Thread(this::reportAdvertisingIds).start();

        //记录安装时间
        //Record install time
        long installeTime = AdjustPrefs.getLong(this, "timeMillis");
        if (installeTime == 0) {
            long timeMillis = System.currentTimeMillis();
            Log.e(TAG, "time_" + timeMillis);
            AdjustPrefs.putLong(this, "timeMillis", timeMillis);
        }

    }

    /**
     * Runs off the main thread because AdvertisingIdClient.getAdvertisingIdInfo must not be called
     * on it. On success it registers the GAID with Sensors Data, records the install, saves the ID
     * and reports the known IDs to the game. On a listed failure it still records the install,
     * without the GAID.
     */
    private void reportAdvertisingIds() {
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
            String id = adInfo.getId();
            Log.e(TAG + "--GAID", id);
            JSONObject jsonObject_registerSuperProperties = new JSONObject();
            jsonObject_registerSuperProperties.put("$gaid", id);

            SensorsDataAPI.sharedInstance().registerSuperProperties(jsonObject_registerSuperProperties);
            // Passes the same $gaid object as install-event properties, after registering it as a
            // super property.
            SensorsDataAPI.sharedInstance().trackInstallation("AppInstall", jsonObject_registerSuperProperties);

            // Saved so the Adjust attribution listener can add it as idfa to its own sdkIDs
            // callback.
            AdjustPrefs.putString(this, "gaid", id);


            // The adjust_adid pref is written by the attribution listener. If attribution has not
            // arrived yet, this is "" and adid is left out.
            String ad_id = AdjustPrefs.getString(this, "adjust_adid","");
            String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            JSONObject sdkIDs = new JSONObject();
            if (!TextUtils.isEmpty(ad_id)) {
                sdkIDs.put("adid", ad_id);
            }

            if (!TextUtils.isEmpty(id)) {
                sdkIDs.put("idfa", id);
            }

            if (!TextUtils.isEmpty(android_id)) {
                sdkIDs.put("idfv", android_id);
            }

            if (sdkIDs.length() != 0) {
                SDKCallbackManager.getInstance().callbackToGame("sdkIDs", sdkIDs.toString());
            }

        } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException |
                 JSONException e) {

            // The install is still tracked without the GAID, and the error message goes to
            // AdEventReporter as a "gaid_error" event.
            SensorsDataAPI.sharedInstance().trackAppInstall();
            Map<String, Object> map = new HashMap<>();
            map.put("localizedMessage", e.getLocalizedMessage());
            map.put("message", e.getMessage());
            AdEventReporter.getInstance().trackEvent("gaid_error", map);
            e.printStackTrace();
        }
    }

    /**
     * Initialises Umeng from the config's key, with the locale channel, the same way as the inline
     * block in onCreate; an empty key does nothing.
     */
    private void initUmeng(ConfigBean configBean){
        String umKey = "";
        if (configBean != null) {
            ConfigBean.ProjectBean project = configBean.getProject();
            if (project != null) {
                umKey = project.getUmKey();
            }
        }
        if (!TextUtils.isEmpty(umKey)) {
            Locale locale = getResources().getConfiguration().locale;
            String channel = locale.getLanguage() + "_" + locale.getCountry();
            Log.d(TAG, "initUM::" + umKey + ", channel::" + channel);
            UMConfigure.init(this, umKey, channel, UMConfigure.DEVICE_TYPE_PHONE, "");
            MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);

            UMConfigure.setProcessEvent(true);
            UMConfigure.setLogEnabled(true);
            UmEventReporter.getInstance().application = this;
        }
    }

}
