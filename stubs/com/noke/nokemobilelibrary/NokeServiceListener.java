// Stand-in for the Noke mobile library, which no registry here serves: the callbacks through which
// NokeDeviceManagerService reports the locks it finds, connects and opens.
package com.noke.nokemobilelibrary;

public interface NokeServiceListener {
    void onNokeDiscovered(NokeDevice noke);

    void onNokeConnecting(NokeDevice noke);

    void onNokeConnected(NokeDevice noke);

    void onNokeSyncing(NokeDevice noke);

    void onNokeUnlocked(NokeDevice noke);

    void onNokeShutdown(NokeDevice noke, Boolean isLocked, Boolean didTimeout);

    void onNokeDisconnected(NokeDevice noke);

    void onDataUploaded(int result, String message);

    void onBluetoothStatusChanged(int bluetoothStatus);

    void onError(NokeDevice noke, int error, String message);
}
