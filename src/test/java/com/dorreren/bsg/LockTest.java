/*
 * Exercises the T4 lock operations against the Noke service under Robolectric. Each test grants
 * Bluetooth scan and connect and enables the adapter before launching the portal. It then asks T4
 * for a lock by MAC and plays that lock's advertisement by passing a scan result to every callback
 * registered on Robolectric's LE scanner. Answers are read as JSON from the page scripts for
 * appFindLock, appfindMultipleLocks, appUnlock and appOfflineUnlock.
 */
package com.dorreren.bsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The portal finds, connects and opens Noke locks; the lock is the stand-in of stubs/, advertised
// through the scan callback that Robolectric's BluetoothLeScanner holds.
@RunWith(RobolectricTestRunner.class)
public class LockTest {
    /**
     * The only lock that ever advertises; C0:FF:EE:00:00:09 never does, so calls naming it find no
     * connected lock.
     */
    private static final String MAC = "C0:FF:EE:00:00:01";

    private Portal _portal;

    @Before
    public void setUp() {
        // Set before Portal.loaded so the scan started for a lock runs with permissions held and
        // an enabled adapter.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        _portal = Portal.loaded();
    }

    private void advertise(String mac) {
        // Idles first so that work posted after the T4 call, such as starting the scan, has run
        // before the registered callbacks are listed.
        Portal.idle();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        // The scanning service reports only devices whose name starts with NOKE unless all devices
        // are allowed.
        shadowOf(device).setName("NOKE3K");
        // A result with no scan record, RSSI -60 and timestamp 0; only the device is read from it.
        ScanResult result = new ScanResult(device, null, -60, 0);
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }

    private void connect(String mac) {
        _portal.t4().findLock("{\"LockId\":\"" + mac + "\"}");
        advertise(mac);
    }

    @Test
    public void findLockConnectsTheLockWithThatMac() throws Exception {
        connect(MAC);
        JSONObject found = new JSONObject(_portal.answer("appFindLock"));
        assertTrue(found.getBoolean("Success"));
        assertEquals(MAC, found.getString("Mac"));
        assertFalse(found.getString("Session").isEmpty());
        assertFalse(found.getString("Version").isEmpty());

        _portal.scripts().clear();
        // Asked again with no new advertisement, the app still answers with that Mac; the scripts
        // are cleared first so an earlier answer cannot pass.
        _portal.t4().findLock("{\"LockId\":\"" + MAC + "\"}");
        assertEquals(MAC, new JSONObject(_portal.answer("appFindLock")).getString("Mac"));
    }

    @Test
    public void findLockWithoutLockIdFails() {
        _portal.t4().findLock("{}");
        assertEquals("{ \"Success\": false, \"Reason\": 1 }", _portal.answer("appFindLock"));
    }

    @Test
    public void findMultipleLocksAnswersForTheOneFound() throws Exception {
        // LockId holds two MACs separated by ';'; only MAC advertises, and the answer names it.
        _portal.t4().findMultipleLocks("{\"LockId\":\"C0:FF:EE:00:00:09;" + MAC + "\"}");
        advertise(MAC);
        JSONObject found = new JSONObject(_portal.answer("appfindMultipleLocks"));
        assertTrue(found.getBoolean("Success"));
        assertEquals(MAC, found.getString("Mac"));
    }

    @Test
    public void unlockOpensTheConnectedLock() throws Exception {
        connect(MAC);
        _portal.t4().unlock("{\"LockId\":\"" + MAC + "\",\"Keys\":\"0A1B2C3D\"}");
        assertTrue(new JSONObject(_portal.answer("appUnlock")).getBoolean("Success"));

        // A MAC that was never connected answers Success false, even with valid keys.
        _portal.t4().unlock("{\"LockId\":\"C0:FF:EE:00:00:09\",\"Keys\":\"0A1B2C3D\"}");
        assertEquals("{ \"Success\": false }", _portal.answer("appUnlock"));
    }

    @Test
    public void offlineUnlockSendsTheCommand() {
        connect(MAC);
        _portal.t4().offlineUnlock("{\"LockId\":\"" + MAC + "\",\"Key\":\"0F0E0D0C\",\"command\":\"0A1B2C3D\"}");
        assertEquals("{ \"Success\": true }", _portal.answer("appOfflineUnlock"));

        // Offline unlock of a lock that was never connected fails in the same way.
        _portal.t4().offlineUnlock("{\"LockId\":\"C0:FF:EE:00:00:09\",\"Key\":\"0F0E0D0C\",\"command\":\"0A1B2C3D\"}");
        assertEquals("{ \"Success\": false }", _portal.answer("appOfflineUnlock"));
    }
}
