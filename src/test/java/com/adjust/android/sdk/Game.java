package com.adjust.android.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.adjust.android.sdk.cocos.AppActivity;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The game's side of a run: starts the activity, reads what reached it, waits for callbacks. */
public final class Game {
    private Game() {
    }

    public static AppActivity startActivity() throws Exception {
        backend.StubServer.start();
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Messages logged under a tag, in order. */
    public static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** The scripts the game was asked to run. */
    public static List<String> evals() {
        return logs("evalString");
    }

    /** How many messages under the tag contain the text. */
    public static int count(String tag, String text) {
        return (int) logs(tag).stream().filter(s -> s.contains(text)).count();
    }

    /** How many scripts contain the text. */
    public static int count(String text) {
        return count("evalString", text);
    }

    /** Lets the main thread run, its clock keeping pace, until that many messages under the tag contain the text. */
    public static void waitFor(String tag, String text, int times) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (count(tag, text) >= times) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        fail(tag + " never logged " + text + " " + times + " times; the game got " + evals());
    }

    public static void waitFor(String tag, String text) throws InterruptedException {
        waitFor(tag, text, 1);
    }

    public static void waitFor(String text) throws InterruptedException {
        waitFor("evalString", text, 1);
    }

    /** The text of the last callback of that name, as the game reads its string argument. */
    public static String arg(String method) {
        String prefix = "cc.AdjustCallbackManager." + method + "(\"";
        String last = null;
        for (String script : evals()) {
            if (script.startsWith(prefix)) {
                last = script.substring(prefix.length(), script.length() - 2).replace("\\\"", "\"").replace("\\\\", "\\");
            }
        }
        return last;
    }

    /** How many times Sensors Data tracked the event. */
    public static int tracked(String event) {
        return count("SA.SensorsDataAPI", "\"event\":\"" + event + "\"");
    }

    /** Lets the main thread and the background work run for a while. */
    public static void settle(int millis) throws InterruptedException {
        for (int i = 0; i < millis / 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    /** Ships the app's config.json with one value of its project section changed. */
    public static void changeProject(String key, Object value) throws IOException, JSONException {
        String json;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("config.json")) {
            json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        JSONObject config = new JSONObject(json);
        config.getJSONObject("project").put(key, value);
        useAsset("config.json", config.toString());
    }

    /** Ships another asset of that name over the app's own. */
    public static void useAsset(String name, String json) throws IOException {
        File apk = File.createTempFile("assets", ".ap_");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/" + name));
            zip.write(json.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        ReflectionHelpers.callInstanceMethod(RuntimeEnvironment.getApplication().getAssets(), "addAssetPath",
                ClassParameter.from(String.class, apk.getPath()));
    }

    /** The conversion listener that CoreSDK handed to the real AppsFlyerLib. */
    public static AppsFlyerConversionListener appsFlyerListener() throws IllegalAccessException {
        AppsFlyerLib lib = AppsFlyerLib.getInstance();
        for (Field field : lib.getClass().getDeclaredFields()) {
            if (field.getType() == AppsFlyerConversionListener.class) {
                field.setAccessible(true);
                return (AppsFlyerConversionListener) field.get(lib);
            }
        }
        throw new AssertionError("no conversion listener on " + lib);
    }
}
