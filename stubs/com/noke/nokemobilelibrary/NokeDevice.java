// Stand-in for the Noke mobile library, which no registry here serves, and for the lock it talks to:
// a lock found by a scan, locked until a command opens it. Serial, versions and battery are the stand-in
// lock's fixed values.
package com.noke.nokemobilelibrary;

public class NokeDevice {
    private static final int STATE_CONNECTED = 3;

    private final String _mac;
    private final NokeServiceListener _listener;
    private String _session = "";
    private int _connectionState = 0;
    private int _lockState = 1;
    private String _offlineKey = "";
    private String _offlineUnlockCmd = "";

    NokeDevice(String mac, NokeServiceListener listener) {
        _mac = mac;
        _listener = listener;
    }

    void connect(String session) {
        _session = session;
        _connectionState = STATE_CONNECTED;
    }

    public String getMac() {
        return _mac;
    }

    public String getSerial() {
        return "STANDIN-" + _mac.replace(":", "");
    }

    public String getSession() {
        return _session;
    }

    public String getSoftwareVersion() {
        return "3.5.0";
    }

    public String getVersion() {
        return "4i-3.5.0";
    }

    public int getBattery() {
        return 3000;
    }

    public int getLockState() {
        return _lockState;
    }

    public int getConnectionState() {
        return _connectionState;
    }

    public void sendCommands(String commands) {
        if (commands == null || commands.isEmpty()) {
            _listener.onError(this, 1, "No commands to send");
            return;
        }
        _lockState = 0;
        _listener.onNokeUnlocked(this);
    }

    public void setOfflineKey(String offlineKey) {
        _offlineKey = offlineKey;
    }

    public void setOfflineUnlockCmd(String offlineUnlockCmd) {
        _offlineUnlockCmd = offlineUnlockCmd;
    }

    public String offlineUnlock() {
        if (_offlineKey == null || _offlineKey.isEmpty() || _offlineUnlockCmd == null || _offlineUnlockCmd.isEmpty())
            return "";
        _lockState = 0;
        return _offlineUnlockCmd;
    }
}
