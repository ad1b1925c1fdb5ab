/*
 * Tests MainActivity's own behaviour through Portal: the portal URL it builds and reloads,
 * revealing the page once loading completes, state kept across recreation, the back key,
 * restarting, and Play in-app updates. Results are read from the WebView shadow, either the URL
 * last loaded or the script last evaluated. For the version lookup a local HttpServer is started
 * and the view is pointed at it through overrideUri. Update tests swap AppUpdateManagerFactory for
 * a FakeAppUpdateManager, which must be set before launch.
 */
package com.dorreren.bsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsThePortalWithTheLayoutsValues() throws Exception {
        Portal portal = Portal.launch();
        String url = shadowOf(portal.webView).getLastLoadedUrl();
        // On the first load count is 1 and v may hold anything without '&', since no version
        // server is reachable; the other parameters are fixed values.
        assertTrue(url, url.matches("https://booking\\.portal\\.example/\\?count=1&v=[^&]*&externalId=bsg"
                + "&privateKey=portal-private-key&appVersion=4\\.3&appScheme=bsg"));
        assertEquals(View.VISIBLE, portal.activity.findViewById(R.id.pnlLoader).getVisibility());
        assertEquals(View.GONE, portal.view.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, portal.activity.getRequestedOrientation());
        // RecordingWebView records that remote debugging of web contents was never enabled.
        assertFalse(RecordingWebView.debugging);

        // Port 0 lets the system pick a free port, read back when building the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/Turbo.Client.Version.txt", exchange -> {
            // Spaces and CRLF around the version, with v=7.1.2 expected below, show the app trims
            // the fetched text.
            byte[] body = " 7.1.2 \r\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            portal.view.overrideUri = base;
            portal.view.reload();
            // Awaited because the version is fetched off the main thread and the load is handed
            // back to the looper.
            Portal.await(() -> shadowOf(portal.webView).getLastLoadedUrl().startsWith(base));
            // The reload raises count from 1 to 2, so the counter grows with each load.
            assertTrue(shadowOf(portal.webView).getLastLoadedUrl().startsWith(base + "?count=2&v=7.1.2&externalId=bsg&"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void loadingCompleteShowsThePortal() {
        Portal portal = Portal.launch();
        portal.t4().notifyLoadingComplete();
        assertEquals(View.GONE, portal.activity.findViewById(R.id.pnlLoader).getVisibility());
        assertEquals(View.VISIBLE, portal.view.getVisibility());
        // appLoadingComplete is answered with an empty string.
        assertEquals("", portal.answer("appLoadingComplete"));
        assertNotNull(portal.lastScript("notifyGPSState("));
        assertNotNull(portal.lastScript("notifyBTState("));

        // A quote, a backslash and a newline come back unchanged through Portal.answer's JSON
        // parsing, so the app escapes them when writing the script.
        portal.view.sendReturnValue("appGetLocation", "O'Neill's \\ road\nnorth");
        assertEquals("O'Neill's \\ road\nnorth", portal.answer("appGetLocation"));
    }

    @Test
    public void recreatingKeepsTheUrlAndTheUploadState() {
        Portal portal = Portal.loaded();
        portal.t4().takePhoto("{\"UploadUri\":\"http://127.0.0.1:9/upload\",\"UploadToken\":\"token-1\"}");
        String url = shadowOf(portal.webView).getLastLoadedUrl();

        Portal again = new Portal(portal.controller.recreate());
        assertEquals(url, shadowOf(again.webView).getLastLoadedUrl());
        // The upload token and URI survive recreation; in this form the middle field is empty.
        assertEquals("token-1||http://127.0.0.1:9/upload", again.view.Serialize());
    }

    @Test
    public void backGoesBackInThePageOrFinishes() {
        Portal portal = Portal.launch();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        shadowOf(portal.webView).setCanGoBack(true);
        // With page history, back evaluates back(); in the page, consumes the key and keeps the
        // activity.
        assertTrue(portal.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("back();", shadowOf(portal.webView).getLastEvaluatedJavascript());
        assertFalse(portal.activity.isFinishing());

        shadowOf(portal.webView).setCanGoBack(false);
        portal.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // Without history, the same key finishes the activity.
        assertTrue(portal.activity.isFinishing());
    }

    @Test
    public void restartStartsTheLaunchScreenAgain() {
        Portal portal = Portal.loaded();
        portal.t4().restartApp();
        Intent started = shadowOf(portal.activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // CLEAR_TASK is set so the restarted MainActivity does not sit above the old task.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(portal.activity.isFinishing());
    }

    /**
     * Replaces AppUpdateManagerFactory.create so the activity gets the test's fake manager; the
     * static field must be set before launch.
     */
    @Implements(AppUpdateManagerFactory.class)
    public static class FakeUpdates {
        static FakeAppUpdateManager manager;

        @Implementation
        protected static AppUpdateManager create(Context context) {
            return manager;
        }
    }

    @Test
    @Config(shadows = FakeUpdates.class, instrumentedPackages = "com.google.android.play.core.appupdate")
    public void updatesStartTwoSecondsAfterStartAndCompleteOnceDownloaded() {
        FakeAppUpdateManager manager = new FakeAppUpdateManager(RuntimeEnvironment.getApplication());
        FakeUpdates.manager = manager;
        manager.setUpdateAvailable(2000);
        Portal portal = Portal.launch();
        // At 1900 ms no immediate flow shows and at 2000 ms it does, so the update check starts
        // two seconds after launch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertFalse(manager.isImmediateFlowVisible());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(manager.isImmediateFlowVisible());

        // a flexible download, begun before, completes while the app runs
        manager.userRejectsUpdate();
        // After the immediate flow is rejected, a flexible flow is started on the fake directly,
        // standing for a download begun earlier.
        manager.startUpdateFlowForResult(manager.getAppUpdateInfo().getResult(), AppUpdateType.FLEXIBLE, portal.activity, 0);
        manager.userAcceptsUpdate();
        manager.downloadStarts();
        manager.downloadCompletes();
        Portal.idle();
        // The install splash shows only after completeUpdate, so the app completes the update once
        // the download finishes.
        assertTrue(manager.isInstallSplashScreenVisible());
    }
}
