// Stand-in for the Noke mobile library, which no registry here serves: a bound service that scans for
// locks over Bluetooth LE, reports each one found once and connects those asked for. The lock at the
// other end is NokeDevice.
package com.noke.nokemobilelibrary;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class NokeDeviceManagerService extends Service {

    public class LocalBinder extends Binder {
        public NokeDeviceManagerService getService(int mode) {
            return NokeDeviceManagerService.this;
        }
    }

    private final IBinder _binder = new LocalBinder();
    private final Set<String> _reported = new HashSet<>();
    private NokeServiceListener _listener;
    private BluetoothAdapter _adapter;
    private boolean _allowAllDevices = false;

    private final ScanCallback _scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            String mac = result.getDevice().getAddress();
            String name = result.getDevice().getName();
            boolean isNoke = name != null && name.startsWith("NOKE");
            if ((_allowAllDevices || isNoke) && _reported.add(mac) && _listener != null)
                _listener.onNokeDiscovered(new NokeDevice(mac, _listener));
        }

        @Override
        public void onScanFailed(int errorCode) {
            if (_listener != null)
                _listener.onError(null, errorCode, "Bluetooth scan failed");
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return _binder;
    }

    public void registerNokeListener(NokeServiceListener listener) {
        _listener = listener;
    }

    public void setAllowAllDevices(boolean allow) {
        _allowAllDevices = allow;
    }

    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        _adapter = manager == null ? null : manager.getAdapter();
        return _adapter != null;
    }

    public void startScanningForNokeDevices() {
        BluetoothLeScanner scanner = getScanner();
        if (scanner == null)
            return;
        scanner.stopScan(_scanCallback);
        _reported.clear();
        scanner.startScan(_scanCallback);
    }

    public void stopScanning() {
        BluetoothLeScanner scanner = getScanner();
        if (scanner != null)
            scanner.stopScan(_scanCallback);
    }

    /**
     * Reports connecting and then connected within this call, with a random session and no
     * Bluetooth link made; the Noke library instead connects to the lock over Bluetooth LE and
     * reports back when it is done.
     */
    public void connectToNoke(NokeDevice noke) {
        _listener.onNokeConnecting(noke);
        noke.connect(UUID.randomUUID().toString().replace("-", ""));
        _listener.onNokeConnected(noke);
    }

    private BluetoothLeScanner getScanner() {
        if (_adapter == null && !initialize())
            return null;
        return _adapter.getBluetoothLeScanner();
    }
}
