/*
 * Drives the app's page-facing interface through Portal under Robolectric. Each test first sets
 * device conditions on shadows: granted permissions, the GPS provider, the Bluetooth adapter and
 * which apps resolve an intent. It then calls a T4 method as the page would and checks either the
 * JSON answer sent back under an operation name or the intent the activity started. Permission
 * prompts are never shown; the tests call onRequestPermissionsResult themselves, with request code
 * 0 for location permissions and 1 for Bluetooth ones.
 */
package com.dorreren.bsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

// Location, links, settings, Bluetooth and device state, as the portal asks for them through "T4".
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    /**
     * The test only checks that a request contains all of these, so the app may ask for more than
     * this pair.
     */
    private static final String[] LOCATION = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    private static final String[] BLUETOOTH = { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT };

    /**
     * Grants on the application's shadow, so later permission checks in the activity see them;
     * under Robolectric anything not granted here stays denied.
     */
    private static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /**
     * Switches only the GPS provider on the shadow LocationManager; other providers are left as
     * they were.
     */
    private static void setGps(boolean on) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    @Test
    public void getLocationAnswersWithTheDevicesPosition() throws Exception {
        grant(LOCATION);
        setGps(true);
        Portal portal = Portal.loaded();
        // The fix is simulated only after this request, so the answer read below has to come from
        // an update delivered after getLocation. Idling then runs what was posted to the main
        // looper before the answer is read.
        portal.t4().getLocation();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.37);
        location.setLongitude(4.89);
        location.setAltitude(3.5);
        LocationManager manager = (LocationManager) portal.activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        Portal.idle();

        JSONObject answer = new JSONObject(portal.answer("appGetLocation"));
        assertTrue(answer.getBoolean("Success"));
        // The coordinates pass through JSON as doubles, hence the small tolerance rather than
        // exact equality.
        assertEquals(52.37, answer.getDouble("Latitude"), 1e-9);
        assertEquals(4.89, answer.getDouble("Longitude"), 1e-9);
        assertEquals(3.5, answer.getDouble("Altitude"), 1e-9);
    }

    @Test
    public void locationWithoutPermissionAsksForItAndGpsOffGivesReasonOne() throws Exception {
        // No location permission is granted here, so getLocation answers Success false at once and
        // leaves a permission request behind.
        setGps(true);
        Portal portal = Portal.loaded();
        portal.t4().getLocation();
        assertFalse(new JSONObject(portal.answer("appGetLocation")).getBoolean("Success"));
        assertTrue(Arrays.asList(shadowOf(portal.activity).getLastRequestedPermission().requestedPermissions).containsAll(Arrays.asList(LOCATION)));

        grant(LOCATION);
        // The grant on the shadow comes before the callback so later checks agree with the result
        // array; the answer then arrives under appEnsureLocation, not appGetLocation.
        portal.activity.onRequestPermissionsResult(0, LOCATION, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
        assertEquals("{ \"Success\": true }", portal.answer("appEnsureLocation"));

        // With permission held but GPS off, EnsureLocation returns false and answers Reason 1; the
        // Bluetooth test below shows a denied permission giving Reason 0.
        setGps(false);
        assertFalse(portal.t4().EnsureLocation());
        assertEquals("{ \"Success\": false, \"Reason\": 1 }", portal.answer("appEnsureLocation"));
    }

    @Test
    public void openExternalStartsTheLinkWhenAnAppTakesIt() {
        Portal portal = Portal.loaded();
        // With checkActivities on, startActivity throws for intents that no installed app
        // resolves, so openExternal answers false; without it Robolectric would record any intent
        // as started.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        portal.t4().openExternal("{\"url\":\"https://example.org/route\"}");
        assertEquals("{ \"Success\": false }", portal.answer("openExternal"));

        // Only an exact view intent for that URL is registered, and the same call now succeeds
        // with the URL as the started intent's data.
        portal.installAppFor(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/route")), "com.example.browser");
        portal.t4().openExternal("{\"url\":\"https://example.org/route\"}");
        assertEquals("{ \"Success\": true }", portal.answer("openExternal"));
        Intent started = shadowOf(portal.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.org/route", started.getDataString());
    }

    @Test
    public void pageLinksOtherThanWebOnesLeaveTheWebView() {
        Portal portal = Portal.loaded();
        // False means the WebView loads https links itself, and no activity is started for them.
        assertFalse(shadowOf(portal.webView).getWebViewClient().shouldOverrideUrlLoading(portal.webView, "https://example.org/"));
        assertNull(shadowOf(portal.activity).getNextStartedActivity());
        // A tel: link is handed to the system as ACTION_VIEW and the WebView is told not to load
        // it.
        assertTrue(shadowOf(portal.webView).getWebViewClient().shouldOverrideUrlLoading(portal.webView, "tel:+31201234567"));
        Intent started = shadowOf(portal.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("tel:+31201234567", started.getDataString());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Even when no app takes the scheme, the result is still true, so the WebView never tries
        // to load a non-web link.
        assertTrue(shadowOf(portal.webView).getWebViewClient().shouldOverrideUrlLoading(portal.webView, "intent-unknown:open"));
    }

    @Test
    public void settingsOpenTheSystemScreens() {
        Portal portal = Portal.loaded();
        portal.t4().openLocationSettings();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(portal.activity).getNextStartedActivity().getAction());
        portal.t4().openAppPermissions();
        Intent started = shadowOf(portal.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:" + portal.activity.getPackageName(), started.getDataString());
    }

    @Test
    public void ensureBluetoothAsksForPermissionsThenEnablesTheAdapter() {
        Portal portal = Portal.loaded();
        // With scan and connect permissions missing, EnsureBluetooth returns false and asks for
        // both.
        assertFalse(portal.t4().EnsureBluetooth());
        assertTrue(Arrays.asList(shadowOf(portal.activity).getLastRequestedPermission().requestedPermissions).containsAll(Arrays.asList(BLUETOOTH)));

        // Denial answers Reason 0. The grant that follows answers Success true although the shadow
        // grants nothing until the grant(BLUETOOTH) call further down, so the answer follows the
        // result array alone.
        portal.activity.onRequestPermissionsResult(1, BLUETOOTH, new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
        assertEquals("{ \"Success\": false, \"Reason\": 0 }", portal.answer("appEnsureBluetooth"));
        portal.activity.onRequestPermissionsResult(1, BLUETOOTH, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
        assertEquals("{ \"Success\": true }", portal.answer("appEnsureBluetooth"));

        grant(BLUETOOTH);
        // With permissions held and the adapter off, EnsureBluetooth returns true and turns the
        // adapter on itself.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertTrue(portal.t4().EnsureBluetooth());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals("{ \"Success\": true }", portal.answer("appEnsureBluetooth"));
    }

    @Test
    public void deviceStateAddsOneWhenEnabledAndTwoWhenPermitted() {
        grant(LOCATION);
        setGps(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Portal portal = Portal.loaded();
        // Cleared so that the states sent during notifyLoadingComplete cannot satisfy the checks
        // below.
        portal.scripts().clear();
        portal.t4().RequestDeviceState();
        // GPS is on (1) and location is granted (2), giving 3; Bluetooth is on but its permissions
        // are never granted here, giving 1.
        assertEquals("notifyGPSState(3);", portal.lastScript("notifyGPSState("));
        assertEquals("notifyBTState(1);", portal.lastScript("notifyBTState("));
    }
}
