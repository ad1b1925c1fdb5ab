package com.dorreren.bsg;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.dorreren.intellitrailer.T4AppInterface;
import com.dorreren.intellitrailer.T4View;

import org.json.JSONException;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import java.util.List;
import java.util.function.BooleanSupplier;

// Plays the portal in tests: launches MainActivity under Robolectric, calls the "T4" object as the
// page's JavaScript does and reads the answers that the app evaluates in the page.
class Portal {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final T4View view;
    final WebView webView;

    Portal(ActivityController<MainActivity> controller) {
        this.controller = controller;
        activity = controller.get();
        view = activity.findViewById(R.id.t4);
        webView = activity.findViewById(com.dorreren.intellitrailer.R.id.webview);
        await(() -> shadowOf(webView).getLastLoadedUrl() != null);
    }

    static Portal launch() {
        return new Portal(Robolectric.buildActivity(MainActivity.class).setup());
    }

    // launched, and the portal has told the app that it is loaded
    static Portal loaded() {
        Portal portal = launch();
        portal.t4().notifyLoadingComplete();
        return portal;
    }

    T4AppInterface t4() {
        return (T4AppInterface) shadowOf(webView).getJavascriptInterface("T4");
    }

    List<String> scripts() {
        return ((RecordingWebView) Shadow.extract(webView)).scripts;
    }

    // the last script evaluated in the page that starts with the prefix; null when none did
    String lastScript(String prefix) {
        String found = null;
        for (String script : scripts())
            if (script.startsWith(prefix))
                found = script;
        return found;
    }

    // the last answer for the operation, the string that the page's returnValue gets; null when none came
    String answer(String operation) {
        String prefix = "returnValue('" + operation + "', ";
        String script = lastScript(prefix);
        if (script == null)
            return null;
        String value = script.substring(prefix.length(), script.length() - ");".length());
        try {
            return (String) new JSONTokener(value).nextValue();
        } catch (JSONException e) {
            throw new AssertionError(value, e);
        }
    }

    // an app on the device that takes the intent
    void installAppFor(Intent intent, String packageName) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = packageName;
        app.activityInfo.name = packageName + ".Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, app);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // runs the main looper until the condition holds, for work that the app's threads hand back to it
    static void await(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle();
        }
        if (!condition.getAsBoolean())
            throw new AssertionError("timed out");
    }
}
