/*
 * Lazily created singleton that reads the asset project.json and creates by reflection every class
 * named in its "serviceClassPath" array as a LifecycleAdapter, keeping them in services with a
 * shared context. init must run first, setting context before loading, since reading the asset
 * needs it. A failure while reading, parsing or creating stops loading at that point, and the
 * services created before it are kept.
 */
package com.adjust.android.sdk.cocos;

import android.content.Context;
import android.content.res.AssetManager;

import com.adjust.android.sdk.cocos.lifecycle.LifecycleAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ServiceLoader {
    /**
     * Created on the first call to getInstance.
     */
    private static ServiceLoader instance = null;

    public static ServiceLoader getInstance() {
        if (instance == null) {
            instance = new ServiceLoader();
        }
        return instance;
    }

    /**
     * Package-private so AppActivity can write context and read services directly.
     */
    Context context = null;
    List<LifecycleAdapter> services;

    private void setContext(Context context) {
        this.context = context;
        for (LifecycleAdapter service : services) {
            service.context = context;
        }
    }

    private Context getContext() {
        return this.context;
    }

    private void loadServices() {
        // Built in a local list and assigned at the end. Example: with three names where the
        // second class is missing, services ends up holding only the first.
        List<LifecycleAdapter> services = new ArrayList<>();

        try {
            String path = "project.json";
            String jsonString = readAsset(this.context, path);
            JSONObject json = new JSONObject(jsonString);
            JSONArray serviceClassPaths = json.getJSONArray("serviceClassPath");
            if (serviceClassPaths == null) {
                return;
            }

            for (int i = 0, length = serviceClassPaths.length(); i < length; i++) {
                String className = serviceClassPaths.getString(i);

                // Each class needs a public no-argument constructor; a class that is not a
                // LifecycleAdapter fails the cast, and the catch below ends loading.
                LifecycleAdapter service = (LifecycleAdapter)Class.forName(className).newInstance();
                services.add(service);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.services = services;
    }

    /**
     * Lines are joined without separators, so "{" and "\"a\":1}" become {"a":1}; on a read error
     * the text is cleared and "" is returned, which then fails JSON parsing in loadServices.
     */
    private static String readAsset(Context context, String path) {
        StringBuilder sb = new StringBuilder();
        AssetManager manager = context.getAssets();
        try (BufferedReader brd = new BufferedReader(new InputStreamReader(manager.open(path)))) {
            String line = null;
            while ((line = brd.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            sb.delete(0, sb.length());
        }

        return sb.toString().trim();
    }

    /**
     * Context is set before loadServices because readAsset opens the asset through it.
     */
    public final void init(Context context) {
        this.context = context;
        loadServices();

        for (LifecycleAdapter service : services) {
        }
    }

    private void dispatchResume() {
        for (LifecycleAdapter service : services) {
        }
    }

    private void dispatchPause() {
        for (LifecycleAdapter service : services) {
        }
    }

    private void dispatchDestroy() {
        for (LifecycleAdapter service : services) {
        }
    }

    private void dispatchActivityResult() {
        for (LifecycleAdapter service : services) {
        }
    }

    private void dispatchNewIntent() {
        for (LifecycleAdapter service : services) {
        }
    }

    private void dispatchRestart() {
        for (LifecycleAdapter service : services) {
        }
    }

    private void dispatchStop() {
        for (LifecycleAdapter service : services) {
        }
    }

    private void dispatchBackPressed() {
        for (LifecycleAdapter service : services) {
        }
    }

    private void dispatchConfigurationChanged() {
        for (LifecycleAdapter service : services) {
        }
    }

    private void dispatchRestoreState() {
        for (LifecycleAdapter service : services) {
        }
    }

    private void dispatchSaveState() {
        for (LifecycleAdapter service : services) {
        }
    }

    private void dispatchStart() {
        for (LifecycleAdapter service : services) {
        }
    }

}
