/*
 * Connects a web page hosted by T4View to Bluetooth locks through NokeDeviceManagerService. A find
 * call binds the service and starts scanning. onNokeDiscovered connects any device that matches
 * the current target, and onNokeConnected reports the match back to the page through
 * T4View.sendReturnValue. Unlock calls act only on devices held in connectedDevices; cleanLists,
 * the shutdown and disconnect callbacks, and onError prune that list. A target of "any" matches
 * every device. Each event is logged in the background by Log, which POSTs the data to a remote
 * log endpoint.
 */
package com.dorreren.intellitrailer;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.noke.nokemobilelibrary.NokeDevice;
import com.noke.nokemobilelibrary.NokeDeviceManagerService;
import com.noke.nokemobilelibrary.NokeServiceListener;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class T4LockManager implements NokeServiceListener
{
    /**
     * Static, so it is created once per class load and shared by every instance; it tags each log
     * request with the same client id.
     */
    private static UUID _clientId = UUID.randomUUID();

    private Context _context;
    private T4View _t4;

    /**
     * Single-lock target set by findLock. onNokeConnected clears it after the first match reports,
     * so later connections do not report again.
     */
    private String _lookingForLockId = "";
    /**
     * Multi-lock target set by findMultipleLocks. It is emptied once any one of its ids has been
     * reported.
     */
    private List<String> _lookingForLockIds = new ArrayList<String>();

    /**
     * Devices whose discovery has already been logged, so each device is logged once per
     * cleanLists cycle.
     */
    private ArrayList<NokeDevice> loggedDiscoveries = new ArrayList<>();
    private ArrayList<NokeDevice> connectedDevices = new ArrayList<>();

    private static final int BLUETOOTH_REQ_CODE = 1;
    private AlertDialog bluetoothDialog;
    private NokeDeviceManagerService mNokeService;

    public T4LockManager(Context context, T4View t4)
    {
        _context = context;
        _t4 = t4;
    }

    /**
     * Starts scanning and also reports at once any already-connected device that matches. With
     * "any", every such device is reported, and _lookingForLockId stays set for later connections.
     */
    public void findLock(String lookingForLockId)
    {
        this.cleanLists();

        // bindService is asynchronous, so mNokeService is still null on the first call;
        // onServiceConnected then starts the scan itself.
        this.initiateNokeService();
        if (mNokeService != null) {
            mNokeService.startScanningForNokeDevices();
        }

        _lookingForLockId = lookingForLockId;

        for (NokeDevice device: connectedDevices)
        {
            if (_lookingForLockId.equals(device.getMac()) || _lookingForLockId.equals("any"))
            {
                _t4.sendReturnValue("appFindLock", "{ \"Success\": true, \"Mac\": \""+device.getMac()+"\", \"Session\": \""+device.getSession()+"\", \"Version\": \""+device.getSoftwareVersion()+"\" }");
            }
        }

        Log("{ \"LookingFor\":\"" + lookingForLockId + "\" }", lookingForLockId, "FindLock");
    }

    /**
     * Reports at most one device per call. For example, with ids ["A","B"] and only B connected, A
     * matches nothing, then B is sent and the list is cleared before returning.
     */
    public void findMultipleLocks(String[] lookingForLockIds) {
        this.cleanLists();
        
        this.initiateNokeService();
        if (mNokeService != null) {
            mNokeService.startScanningForNokeDevices();
        }

        _lookingForLockIds = new ArrayList<>(Arrays.asList(lookingForLockIds));

        for (String lockId : _lookingForLockIds) {
            Log("{ \"LookingFor\":\"" + lockId + "\" }", lockId, "FindMultipleLock");
        }

        for(String lockId : _lookingForLockIds) {
            for (NokeDevice device : connectedDevices) {
                if (lockId.equals(device.getMac()) || lockId.equals("any")) {
                    _t4.sendReturnValue("appfindMultipleLocks", "{ \"Success\": true, \"Mac\": \"" + device.getMac() + "\", \"Session\": \"" + device.getSession() + "\", \"Version\": \"" + device.getSoftwareVersion() + "\" }");
                    _lookingForLockIds.clear();
                    return;
                }
            }
        }
    }

    /**
     * A match in lock state 0 succeeds at once without sending commands. Otherwise the commands
     * are sent, and success arrives later through onNokeUnlocked, which sends its own appUnlock
     * result.
     */
    public void unlock(String lockId, String unlockCommands)
    {
        // Runs first, so only devices whose connection state is 3 can match.
        this.cleanLists();

        for (NokeDevice device: connectedDevices)
        {
            if (device.getMac().equals(lockId))
            {
                if (device.getLockState() == 0)
                {
                    _t4.sendReturnValue("appUnlock", "{ \"Success\": true, \"Version\": \""+device.getVersion()+"\" }");

                    LogNoke(device, "Unlock, AlreadyOpen");
                }
                else
                {
                    device.sendCommands(unlockCommands);
                    LogNoke(device, "Unlock");
                }

                return;
            }
        }

        String message = "{ \"Error\":\"Lock was not connected\", \"LookingFor\":\"" + lockId + "\", \"Found\": [ ";
        for (NokeDevice device: connectedDevices)
        {
            // The first entry gets no leading comma because the message still ends with "[ " at
            // that point.
            message += (message.endsWith("[ ") ? "" : ", ") + "{ \"Mac\":\"" + device.getMac() + "\", \"Session\":\"" + device.getSession() + "\", \"Serial\":\"" + device.getSerial() + "\", \"SoftwareVersion\":\"" + device.getSoftwareVersion() + "\", \"Returned\":false }";
        }

        Log(message + " ] }", lockId, "Unlock, Sending keys");
        _t4.sendReturnValue("appUnlock", "{ \"Success\": false }");
    }

    /**
     * Does not call cleanLists, so it searches connectedDevices as they stand. Success depends on
     * offlineUnlock returning a non-empty string.
     */
    public void offlineUnlock(String lockId, String offlineKey, String offlineCmd)
    {
        for (NokeDevice device: connectedDevices)
        {
            if (device.getMac().equals(lockId))
            {
                if (device.getLockState() == 0)
                {
                    _t4.sendReturnValue("appOfflineUnlock", "{ \"Success\": true }");
                }
                else
                {
                    device.setOfflineKey(offlineKey);
                    device.setOfflineUnlockCmd(offlineCmd);

                    String ret = device.offlineUnlock();

                    if (ret == null || ret.isEmpty()) {
                        _t4.sendReturnValue("appOfflineUnlock", "{ \"Success\": false }");
                    }
                    else {
                        _t4.sendReturnValue("appOfflineUnlock", "{ \"Success\": true }");
                    }
                }

                return;
            }
        }

        // Reached only when no connected device has this MAC.
        _t4.sendReturnValue("appOfflineUnlock", "{ \"Success\": false }");
    }

    /**
     * Collects removals in a second list first, because removing from connectedDevices while
     * iterating it would throw ConcurrentModificationException.
     */
    private void cleanLists()
    {
        // Clearing this lets the next scan log each device's discovery again.
        loggedDiscoveries.clear();

        ArrayList<NokeDevice> toRemove = new ArrayList<>();
        for (NokeDevice device: connectedDevices)
        {
            if (device.getConnectionState() != 3)
                toRemove.add(device);
        }

        for (NokeDevice device: toRemove) {
            connectedDevices.remove(device);
        }
    }

    private void initiateNokeService() {
        Intent intent = new Intent(_context, NokeDeviceManagerService.class);
        _context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        // Registers this object for callbacks, then starts scanning, allows all devices and
        // initializes the service, in that order.
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {

            NokeDeviceManagerService.LocalBinder binder = (NokeDeviceManagerService.LocalBinder) rawBinder;
            mNokeService = binder.getService(1);
            mNokeService.registerNokeListener(T4LockManager.this);

            mNokeService.startScanningForNokeDevices();
            mNokeService.setAllowAllDevices(true);

            mNokeService.initialize();
        }

        public void onServiceDisconnected(ComponentName classname) {
            // Nulls the field so the checks in findLock and findMultipleLocks skip scanning until
            // the service binds again.
            mNokeService = null;
        }
    };

    @Override
    public void onNokeDiscovered(NokeDevice nokeDevice) {
        // Checks both targets, so a device wanted by either find call gets connected. Scanning
        // stops before connecting.
        if (_lookingForLockId.equals(nokeDevice.getMac()) || _lookingForLockIds.contains(nokeDevice.getMac()) || _lookingForLockId.equals("any") || _lookingForLockIds.contains("any")) {
            mNokeService.stopScanning();
            mNokeService.connectToNoke(nokeDevice);
        }

        if (!loggedDiscoveries.contains(nokeDevice)){
            loggedDiscoveries.add(nokeDevice);
            LogNoke(nokeDevice, "Discovered");
        }
    }

    @Override
    public void onNokeConnecting(NokeDevice noke) {}

    @Override
    public void onNokeConnected(NokeDevice noke)
    {
        LogNoke(noke, "Connected");
        // The single target is checked before the list, so a device matching both sends only
        // appFindLock.
        connectedDevices.add(noke);

        if (_lookingForLockId.equals(noke.getMac()) || _lookingForLockId.equals("any"))
        {
            _t4.sendReturnValue("appFindLock", "{ \"Success\": true, \"Mac\": \""+noke.getMac()+"\", \"Session\": \""+noke.getSession()+"\", \"Version\": \""+noke.getSoftwareVersion()+"\" }");
            _lookingForLockId = "";
        }

        else if (_lookingForLockIds.contains(noke.getMac()) || _lookingForLockIds.contains("any")) {
            _t4.sendReturnValue("appfindMultipleLocks", "{ \"Success\": true, \"Mac\": \"" + noke.getMac() + "\", \"Session\": \"" + noke.getSession() + "\", \"Version\": \"" + noke.getSoftwareVersion() + "\" }");
            _lookingForLockIds.clear();
        }
    }

    @Override
    public void onDataUploaded(int result, String message) {}

    @Override
    public void onNokeSyncing(NokeDevice noke) {}

    @Override
    public void onNokeUnlocked(NokeDevice noke)
    {
        LogNoke(noke, "Unlocked");

        _t4.sendReturnValue("appUnlock", "{ \"Success\": true }");

        // Scanning was stopped when this device was connected, so it is restarted here to find
        // locks again.
        mNokeService.startScanningForNokeDevices();
    }

    @Override
    public void onNokeShutdown(NokeDevice noke, Boolean isLocked, Boolean didTimeout)
    {
        LogNoke(noke, "Shutdown");

        if (connectedDevices.contains(noke))
            connectedDevices.remove(noke);
    }

    @Override
    public void onNokeDisconnected(NokeDevice noke)
    {
        LogNoke(noke, "Disconnected");

        if (connectedDevices.contains(noke))
            connectedDevices.remove(noke);
    }

    @Override
    public void onBluetoothStatusChanged(int bluetoothStatus) {}

    @Override
    public void onError(NokeDevice device, int error, String errorMessage)
    {
        // Removing the device from both lists means it no longer counts as connected and its next
        // discovery is logged again.
        if (loggedDiscoveries.contains(device)) {
            loggedDiscoveries.remove(device);
        }

        if (connectedDevices.contains(device))
            connectedDevices.remove(device);

        // The device can be null, in which case the error is logged under the lock id "NoLock".
        if (device != null) {
            LogNoke(device, "Error");
            Log("{ \"Error\":\"" + error + "\", \"Message\":\"" + errorMessage + "\" }", device.getMac(), "Error");
        }
        else {
            Log("{ \"Error\":\"" + error + "\", \"Message\":\"" + errorMessage + "\" }", "NoLock", "Error");
        }
    }

    /**
     * Logs a snapshot of the device's MAC, battery, session, serial and software version, keyed by
     * its MAC.
     */
    public void LogNoke(NokeDevice device, String tags)
    {
        Log("{ \"Mac\":\"" + device.getMac() + "\", \"Battery\":\""+device.getBattery()+"\", \"Session\":\"" + device.getSession() + "\", \"Serial\":\"" + device.getSerial() + "\", \"SoftwareVersion\":\"" + device.getSoftwareVersion() + "\" }", device.getMac(), tags);
    }

    public void Log(String data, String lockId, String tags)
    {
        // Runs on a new thread because Android forbids network I/O on the main thread. Failures
        // are printed and never reach the caller.
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    URL url = new URL("https://api.lockservice.example/Util/LockLog?lockId=" + lockId + "&clientId=" + _clientId + "&tags=Android," + tags);
                    HttpURLConnection restConnection = (HttpURLConnection) url.openConnection();
                    restConnection.setRequestMethod("POST");
                    restConnection.setDoOutput(true);
                    restConnection.addRequestProperty("Content-type", "application/json");
                    restConnection.addRequestProperty("Accept", "application/json");

                    OutputStream out = new BufferedOutputStream(restConnection.getOutputStream());
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
                    // Sends the data as a single JSON string literal by escaping its double quotes
                    // and wrapping it in quotes.
                    writer.write("\""+data.replace("\"", "\\\"")+"\"");
                    writer.flush();
                    writer.close();
                    out.close();

                    restConnection.connect();

                    int rc = restConnection.getResponseCode();
                    System.out.println("ErrCode: " + rc);
                }
                catch (Exception e)
                {
                    System.out.println(e.getMessage());
                }
            }
        }).start();
    }
}
