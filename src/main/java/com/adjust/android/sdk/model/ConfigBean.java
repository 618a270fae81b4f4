/*
 * Reads assets/config.json with Gson into nested beans: a project section, an AppLovin ad-unit
 * section and a GooglePayModel section. Each section is reached only through getters. load must
 * run before getConfig, because getConfig returns null until a load succeeds. Each successful load
 * replaces the static copy that every later getConfig call returns.
 */
package com.adjust.android.sdk.model;

import android.content.Context;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * assets/config.json as read by Gson. load keeps the last one read for getConfig.
 */
public class ConfigBean {
    /**
     * Not synchronized. If opening the asset or parsing it throws, the assignment in load is
     * skipped and the earlier value stays.
     */
    private static ConfigBean config;

    /**
     * Gson fills each field from the JSON key of the same name. A section missing from the file
     * stays null, so getProject, getApplovin and getGooglePayModel can all return null even after
     * a successful load.
     */
    private ProjectBean project;
    private AppLovinBean applovin;
    private GooglePayModel googlePayModel;

    public static ConfigBean load(Context context) throws IOException {
        // try-with-resources closes the asset stream even when Gson throws. Passing UTF-8 keeps
        // non-ASCII text independent of the platform's default charset.
        try (Reader reader = new InputStreamReader(context.getAssets().open("config.json"), StandardCharsets.UTF_8)) {
            config = new Gson().fromJson(reader, ConfigBean.class);
        }
        return config;
    }

    public static ConfigBean getConfig() {
        return config;
    }

    public ProjectBean getProject() {
        return project;
    }

    public AppLovinBean getApplovin() {
        return applovin;
    }

    public GooglePayModel getGooglePayModel() {
        return googlePayModel;
    }

    /**
     * Any key absent from the project object leaves its field at the Java default: null for
     * strings, 0 for ints, false for booleans.
     */
    public static class ProjectBean {
        private String dataUrl;
        private int flushBulkSize;
        private int flushInterval;
        private String umKey;
        private String id1;
        private String id2;
        private boolean useOK;
        private boolean test;
        private boolean rewardOnError;

        public String getDataUrl() {
            return dataUrl;
        }

        public int getFlushBulkSize() {
            return flushBulkSize;
        }

        public int getFlushInterval() {
            return flushInterval;
        }

        public String getUmKey() {
            return umKey;
        }

        public String getId1() {
            return id1;
        }

        public String getId2() {
            return id2;
        }

        public boolean isUseOK() {
            return useOK;
        }

        public boolean isTest() {
            return test;
        }

        public boolean isRewardOnError() {
            return rewardOnError;
        }
    }

    public static class AppLovinBean {
        private boolean debug;
        private String video;
        private String inter;
        private String banner;

        public boolean isDebug() {
            return debug;
        }

        public String getVideo() {
            return video;
        }

        public String getInter() {
            return inter;
        }

        public String getBanner() {
            return banner;
        }
    }

    public static class GooglePayModel {
        private boolean useful;
        private String eventToken;
        /**
         * Both arrays are returned as the stored reference, so writing into a returned array
         * changes the config that later callers see.
         */
        private String[] productIDs;
        private String[] subIDs;

        public boolean isUseful() {
            return useful;
        }

        public String getEventToken() {
            return eventToken;
        }

        public String[] getProductIDs() {
            return productIDs;
        }

        public String[] getSubIDs() {
            return subIDs;
        }
    }
}
