/*
 * Bridges a web page hosted in T4View to Android device features: the page calls the
 * @JavascriptInterface methods, and those methods check permissions and device state, start
 * camera, browser or location work, or pass lock requests to the view's LockManager. Answers go
 * back through T4View.sendReturnValue as a channel name plus a JSON string, often after a delay.
 * Results that arrive later must be forwarded here by the owning activity through onActivityResult
 * and onRequestPermissionsResult, since this class is not an Activity; location fixes and provider
 * changes come in through the LocationListener callbacks. Cached tri-state fields for Bluetooth
 * and location are merged into bitmasks pushed to the page with callUI. Serialize and Deserialize
 * carry the photo upload target and token across instances.
 */
package com.dorreren.intellitrailer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LocationListener so getLocation can pass itself to requestSingleUpdate. The context
 * is cast to Activity in several methods, so it must be an Activity for camera, permission and
 * restart calls to work.
 */
public class T4AppInterface implements LocationListener {
    private Context _context;
    private T4View _view;
    private LocationManager _locationManager = null;

    public T4AppInterface(Context ctx, T4View v) {
        _context = ctx;
        _view = v;
    }

    /**
     * Tri-state caches: -1 means not yet checked, 0 means no and 1 means yes. notifyBluetoothState
     * treats a negative value as a cue to run the missing check instead of pushing a state.
     */
    private int _btEnabled = -1;
    private int _btPermitted = -1;
    private int _locationEnabled = -1;
    private int _locationPermitted = -1;
    /**
     * Becomes true once the page reports through notifyLoadingComplete that it has finished
     * loading.
     */
    public Boolean IsLoaded = false;

    /**
     * Upload target and bearer token, set by takePhoto and read later by the upload thread, which
     * may run after the activity was recreated; Serialize and Deserialize persist them.
     */
    private String _uploadUri = "";
    private String _uploadToken = "";

    /**
     * Token comes first, joined by "||": token "t1" with uri "u1" gives "t1||u1", which
     * Deserialize splits back into the two fields.
     */
    public String Serialize() {
        return (_uploadToken + "||" + _uploadUri);
    }

    public void Deserialize(String data) {
        // split takes a regex, so the pipes are escaped. Trailing empty parts are dropped, so
        // "t1||" yields only ["t1"]: the token is set and _uploadUri keeps its old value.
        String[] strings = data.split("\\|\\|");
        if (strings.length > 0)
            _uploadToken = strings[0];
        if (strings.length > 1)
            _uploadUri = strings[1];
    }

    @JavascriptInterface
    public void notifyLoadingComplete() {
        IsLoaded = true;
        RequestDeviceState();
        _view.appLoaded();
        _view.sendReturnValue("appLoadingComplete", "");
    }

    @JavascriptInterface
    public void getLocation() {
        // EnsureLocation may start a permission request and return false. The page then gets a
        // zeroed failure at once, and a later grant calls getLocation again through the permission
        // result handlers.
        if (!EnsureLocation()) {
            _view.sendReturnValue("appGetLocation", "{ \"Latitude\": 0, \"Longitude\": 0, \"Altitude\": 0, \"Success\": false }");
            return;
        }
        LocationManager loc = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setSpeedRequired(false);
        criteria.setCostAllowed(true);
        criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
        criteria.setVerticalAccuracy(Criteria.ACCURACY_HIGH);

        // Requests one fix that is delivered to onLocationChanged, which answers on the same
        // appGetLocation channel. When the check above succeeds, nothing is sent here.
        loc.requestSingleUpdate(criteria, this, null);
    }

    @Override
    public void onLocationChanged(Location location) {
        // The JSON is built by string concatenation; the doubles appear in Java's default decimal
        // form.
        _view.sendReturnValue("appGetLocation", "{ \"Latitude\": " + location.getLatitude() +
                              ", \"Longitude\": " + location.getLongitude() +
                              ", \"Altitude\": " + location.getAltitude() + ", \"Success\": true }");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Any provider status change re-checks permissions and device state and pushes fresh
        // bitmasks to the page.
        RequestDeviceState();
    }

    @Override
    public void onProviderEnabled(String provider) {
        RequestDeviceState();
    }

    @Override
    public void onProviderDisabled(String provider) {
        RequestDeviceState();
    }

    private static final int REQUEST_IMAGE_CAPTURE = 666;
    private static final int REQUEST_BROWSER_OPEN = 667;
    /**
     * Target file of the current capture. The camera app writes into it, and
     * loadScaleAndUploadPhoto reads it back.
     */
    private File _photoFile;

    @JavascriptInterface
    public void takePhoto(String values) {
        try {
            JSONObject obj = new JSONObject(values);
            _uploadUri = obj.getString("UploadUri");
            _uploadToken = obj.getString("UploadToken");
        } catch (JSONException ex) {
            _view.sendReturnValue("appTakePhoto", "{ \"Success\": false }");
            return;
        }

        try {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            _photoFile = getPhotoFile("AppPhoto.jpg");
            // getUriForFile throws when the file is not covered by the provider's configured
            // paths; the catch below turns that into a failure reply.
            Uri photoUri = FileProvider.getUriForFile(_context, _view.fileProvider, _photoFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

            if (takePictureIntent.resolveActivity(_context.getPackageManager()) != null) {
                ((Activity)_context).startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        } catch (Exception e) {
            _view.sendReturnValue("appTakePhoto", "{ \"Success\": false }");
            return;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK triggers processing; a cancelled capture sends nothing to the page.
        if(resultCode == Activity.RESULT_OK) {
            loadScaleAndUploadPhoto();
        }
    }

    /**
     * Builds the path app external files dir / Pictures / Intellitrailer / fileName, creating the
     * folder if it is missing. takePhoto always passes the same name, so each capture overwrites
     * the one before.
     */
    public File getPhotoFile(String fileName) {
        File mediaStorageDir = new File(_context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Intellitrailer");
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs();
        }
        // Return the file target for the photo based on filename
        return new File(mediaStorageDir.getPath() + File.separator + fileName);
    }

    private void loadScaleAndUploadPhoto() {
        // _photoFile is null if this instance was rebuilt while the camera was open; the fixed
        // file name lets the same path be rebuilt.
        if (_photoFile == null) {
            _photoFile = getPhotoFile("AppPhoto.jpg");
        }
        try {
            Bitmap bm = BitmapFactory.decodeFile(_photoFile.getAbsolutePath());

            Bitmap scaledImage = BitmapScaler.scaleToFitWidth(bm, 2000);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // JPEG quality 30 of 100 keeps the Base64 payload small, both for the JavaScript
            // bridge and for the upload.
            scaledImage.compress(Bitmap.CompressFormat.JPEG, 30, stream);

            byte[] image = stream.toByteArray();
            String encodedImage = Base64.encodeToString(image, Base64.DEFAULT);
            // Base64.DEFAULT breaks lines every 76 characters. They are removed only for the copy
            // sent to the page; the upload below writes encodedImage as is.
            String strippedImage = encodedImage.replace("\n", "");

            JSONObject retImage = new JSONObject();
            try {
                retImage.put("Image", strippedImage);
                retImage.put("Success", true);
            } catch (JSONException ex) {}

            // The page receives the image before the upload starts, so Success true here means the
            // photo was captured. A failed upload later sends a second appTakePhoto with Success
            // false.
            _view.sendReturnValue("appTakePhoto", retImage.toString());

            // Network work runs on its own thread because Android throws
            // NetworkOnMainThreadException for network calls on the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        URL url = new URL(_uploadUri);
                        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json");
                        connection.setRequestProperty("Authorization", "Bearer " + _uploadToken);
                        OutputStream stream = new BufferedOutputStream(connection.getOutputStream());
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream, "UTF-8"));
                        // The body is one JSON string literal, the Base64 text in quotes, matching
                        // the application/json content type.
                        writer.write("\"" + encodedImage + "\"");
                        writer.flush();
                        writer.close();
                        stream.close();

                        // getOutputStream has already connected, so connect() has no effect.
                        // getResponseCode is what completes the request; the status and message
                        // are read but ignored, so an error status is not reported to the page.
                        connection.connect();
                        connection.getResponseCode();
                        connection.getResponseMessage();
                    } catch (Exception ex) {
                        // Any exception, such as a bad _uploadUri or a network error, is printed
                        // and reported as a failed photo.
                        System.out.println(ex.getMessage());
                        _view.sendReturnValue("appTakePhoto", "{ \"Success\": false }");
                    }
                }
            }).start();
        } catch (Exception e) {
            // Any failure while decoding, scaling or encoding sends a fixed embedded image with
            // Success false, so the page always receives an Image field.
            JSONObject retImage = new JSONObject();
            try {
                retImage.put("Image", "iVBORw0KGgoAAAANSUhEUgAAACQAAAAkCAYAAADhAJiYAAABL0lEQVR4Ae3VAWfDQBiH8UMwFMNwgKLYBxiKYd+gKAIYhmEfooABhqEoIBggGKCAYgiG4ABDEcAQFMO7B1HcNr0lb5PiHn4A7k/izsROtFhshDtkcPhoFFghxVlfQxaoIQdUeECCo3QJB/mnDSxUu0IFaclpjrLYQjp61/qvXiBKHrt8omcUEEU7WAQ3xhqioMQXxLNAUNeoIQo2GGEOf9QbDjbRH7PvHuIpsMQUv1YcaYwNuLtynGPfbIAxPocL05RBAi3hlMb4XkHhN/CTd5jKGM8NjAT4hPUPVR0DrND6PbKqYwAHU3UYpTcG2MLkHV5uvTGAg0khbUapjgEymARlq1GAKJqZpil2kAEVxms+4KgKY/xoihLSoxIT/FmCFDkqCLTVWOMWCXorFot9Az2IT1PRrRDCAAAAAElFTkSuQmCC");
                retImage.put("Success", false);
            } catch (JSONException ex) {}

            _view.sendReturnValue("appTakePhoto", retImage.toString());
        }
    }

    @JavascriptInterface
    public void findLock(String values) {
        if (!EnsureBluetooth()) {
            _view.sendReturnValue("appFindLock", "{ \"Success\": false, \"Reason\": 0 }");
            return;
        }
        try {
            JSONObject obj = new JSONObject(values);
            String lockId = obj.getString("LockId");
            _view.LockManager.findLock(lockId);
        } catch (JSONException ex) {
            _view.sendReturnValue("appFindLock", "{ \"Success\": false, \"Reason\": 1 }");
            return;
        }
    }

    @JavascriptInterface
    public void findMultipleLocks(String values) {
        if (!EnsureBluetooth()) {
            _view.sendReturnValue("appfindMultipleLocks", "{ \"Success\": false, \"Reason\": 0 }");
            return;
        }
        try {
            JSONObject obj = new JSONObject(values);
            String lockId = obj.getString("LockId");
            // LockId holds ids separated by semicolons: "a;b" becomes ["a","b"]. Replies use the
            // channel spelled appfindMultipleLocks, and the page has to listen on that exact name.
            String[] lockIds = lockId.split(";");
            _view.LockManager.findMultipleLocks(lockIds);
        } catch (JSONException ex) {
            _view.sendReturnValue("appfindMultipleLocks", "{ \"Success\": false, \"Reason\": 1 }");
            return;
        }
    }

    @JavascriptInterface
    public void unlock(String values) {
        try {
            JSONObject obj = new JSONObject(values);
            String lockId = obj.getString("LockId");
            String keys = obj.getString("Keys");
            _view.LockManager.unlock(lockId, keys);
        } catch (JSONException ex) {
            _view.sendReturnValue("appUnlock", "{ \"Success\": false }");
            return;
        }
    }

    @JavascriptInterface
    public void offlineUnlock(String values) {
        try {
            JSONObject obj = new JSONObject(values);
            String lockId = obj.getString("LockId");
            String key = obj.getString("Key");
            String command = obj.getString("command");
            _view.LockManager.offlineUnlock(lockId, key, command);
        } catch (JSONException ex) {
            _view.sendReturnValue("appOfflineUnlock", "{ \"Success\": false }");
            return;
        }
    }

    @JavascriptInterface
    public void openExternal(String values) {
        try {
            JSONObject obj = new JSONObject(values);
            Uri uri = Uri.parse(obj.getString("url"));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (intent.resolveActivity(_context.getPackageManager()) != null) {
                _context.startActivity(intent);
                _view.sendReturnValue("openExternal", "{ \"Success\": true }");
            } else {
                try {
                    intent.setPackage("com.google.android.apps.maps");
                    _context.startActivity(intent);
                } catch (Exception ex) {
                    _view.sendReturnValue("openExternal", "{ \"Success\": false }");
                }
            }
        } catch (JSONException ex) {
            _view.sendReturnValue("openExternal", "{ \"Success\": false }");
            return;
        }
    }

    @JavascriptInterface
    public void restartApp() {
        // NEW_TASK plus CLEAR_TASK starts a fresh task from the launcher intent, and finishing the
        // current activity leaves only the new instance.
        Intent intent = _context.getPackageManager().getLaunchIntentForPackage(_context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        _context.startActivity(intent);
        ((Activity) _context).finish();
    }

    @JavascriptInterface
    public boolean EnsureLocation() {
        if (!HasLocationPermissions()) {
            ActivityCompat.requestPermissions((Activity)_context, new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
            return false;
        }

        LocationManager locationManager = (LocationManager) _context.getSystemService( Context.LOCATION_SERVICE );
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            _view.sendReturnValue("appEnsureLocation", "{ \"Success\": false, \"Reason\": 1 }");
            return false;
        }

        _view.sendReturnValue("appEnsureLocation", "{ \"Success\": true }");
        return true;
    }

    @JavascriptInterface
    public void openLocationSettings() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        _context.startActivity(intent);
    }

    @JavascriptInterface
    public void openAppPermissions() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", _context.getPackageName(), null);
        intent.setData(uri);
        _context.startActivity(intent);
    }

    @JavascriptInterface
    public boolean EnsureBluetooth() {
        if (!HasBLEPermissions()) {
            if (Build.VERSION.SDK_INT <= 30) {
                ActivityCompat.requestPermissions((Activity) _context, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN}, 1);
            } else {
                ActivityCompat.requestPermissions((Activity) _context, new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH}, 1);
            }

            return false;
        }
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // enable() only starts turning the radio on, so the check right after it can still read
        // false and report Reason 1.
        if (!btAdapter.isEnabled())
            btAdapter.enable();

        if (!btAdapter.isEnabled()) {
            // Writes the cache directly instead of calling setBLEEnabled, so no notifyBTState push
            // happens on this path.
            _btEnabled = 0;
            _view.sendReturnValue("appEnsureBluetooth", "{ \"Success\": false, \"Reason\": 1 }");
            return false;
        }

        _btEnabled = 1;
        _view.sendReturnValue("appEnsureBluetooth", "{ \"Success\": true }");
        return true;
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Dispatches on SDK level, because from API 31 the legacy BLUETOOTH permission is no
        // longer granted in the usual way.
        if (Build.VERSION.SDK_INT <= 30)
        {
            handlePermissionResultv30(requestCode, permissions, grantResults);
        }
        else
        {
            handlePermissionResultv31(requestCode, permissions, grantResults);
        }
    }

    private void handlePermissionResultv31(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A reply is sent only when a Bluetooth or coarse-location permission appears in the
        // result. Bluetooth is checked first, so a combined request from EnsureBluetooth answers
        // only appEnsureBluetooth. A location-only grant answers appEnsureLocation and then
        // fetches a fix. An empty result, as when the dialog is dismissed, sends nothing.
        boolean success = true;
        boolean permActive = false;
        boolean permLoc = false;
        for (int i = 0; i < permissions.length; i++)
        {
            // the legacy BLUETOOTH permission does not count towards success on API 31+
            if (!Manifest.permission.BLUETOOTH.equals(permissions[i]))
                success = success && (grantResults[i] == PackageManager.PERMISSION_GRANTED);
            // Full permission names begin with "android.permission.", so any Bluetooth permission
            // matches at a positive index.
            if (permissions[i].indexOf("BLUETOOTH") > 0)
                permActive = true;
            if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[i]))
                permLoc = true;
        }

        if (permActive) {
            if (success) {
                _view.sendReturnValue("appEnsureBluetooth", "{ \"Success\": true }");
            } else {
                _view.sendReturnValue("appEnsureBluetooth", "{ \"Success\": false, \"Reason\": 0 }");
            }
            return;
        } else if (permLoc) {
            if (success) {
                _view.sendReturnValue("appEnsureLocation", "{ \"Success\": true }");
                getLocation();
            } else {
                _view.sendReturnValue("appEnsureLocation", "{ \"Success\": false, \"Reason\": 0 }");
            }
            return;
        }
    }

    private void handlePermissionResultv30(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Same classification as the API 31 handler, except that the legacy BLUETOOTH grant counts
        // toward success.
        boolean success = true;
        boolean permActive = false;
        boolean permLoc = false;
        for (int i = 0; i < permissions.length; i++)
        {
            success = success && (grantResults[i] == PackageManager.PERMISSION_GRANTED);
            if (permissions[i].indexOf("BLUETOOTH") > 0)
                permActive = true;
            if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[i]))
                permLoc = true;
        }

        if (permActive) {
            if (success) {
                _view.sendReturnValue("appEnsureBluetooth", "{ \"Success\": true }");
            } else {
                _view.sendReturnValue("appEnsureBluetooth", "{ \"Success\": false, \"Reason\": 0 }");
            }
        } else if (permLoc) {
            if (success) {
                _view.sendReturnValue("appEnsureLocation", "{ \"Success\": true }");
                getLocation();
            } else {
                _view.sendReturnValue("appEnsureLocation", "{ \"Success\": false, \"Reason\": 0 }");
            }
        }
    }

    private void ShowLocationAlert() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(_context);
        final String action = Settings.ACTION_LOCATION_SOURCE_SETTINGS;
        final String message = "Your GPS seems to be disabled, do you want to enable it?";
        builder.setMessage(message).setCancelable(false).setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface d, final int id) {
                        ((Activity)_context).startActivity(new Intent(action));
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface d, final int id) {
                d.cancel();
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    @JavascriptInterface
    public void RequestDeviceState() {
        HasLocationPermissions();
        IsLocationEnabled();
        HasBLEPermissions();
        IsBLEEnabled();
    }

    private void setLocationPermitted(boolean b) {
        _locationPermitted = b ? 1: 0;
        notifyLocationState();
    }

    private void setLocationEnabled(boolean b) {
        _locationEnabled = b ? 1: 0;
        notifyLocationState();
    }

    private void setBLEPermitted(boolean b) {
        _btPermitted = b ? 1: 0;
        notifyBluetoothState();
    }

    private void setBLEEnabled(boolean b) {
        _btEnabled = b ? 1: 0;
        notifyBluetoothState();
    }

    // State sent to the UI: +1 when enabled, +2 when permitted
    private void notifyLocationState() {
        int state = 0;
        state = _locationEnabled == 1 ? state + 1 : state;
        state = _locationPermitted == 1 ? state + 2 : state;
        _view.callUI("notifyGPSState(" + state + ");", (s) -> {});
    }
    private void notifyBluetoothState() {
        // Pushes only once both caches are known, and otherwise runs the missing check, which
        // re-enters through its setter. The recursion stops after one step because a checked value
        // is always 0 or 1. For example, setBLEPermitted(true) with enablement unknown runs
        // IsBLEEnabled; a disabled radio sets 0, and the push sends 2.
        if (_btPermitted < 0) {
            HasBLEPermissions();
            return;
        } else if (_btEnabled < 0) {
            IsBLEEnabled();
            return;
        }
        int state = 0;
        state = _btEnabled == 1 ? state + 1 : state;
        state = _btPermitted == 1 ? state + 2 : state;
        _view.callUI("notifyBTState(" + state + ");", (s) -> {});
    }

    private boolean HasBLEPermissions() {
        // On API 30 and below, the legacy BLUETOOTH permission plus both location permissions are
        // required; on 31 and up, SCAN and CONNECT. Every call also refreshes the cache and may
        // push state.
        boolean hasPerms = false;
        if (Build.VERSION.SDK_INT <= 30)
        {
            hasPerms = (ContextCompat.checkSelfPermission(_context, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED) &&
                       (ContextCompat.checkSelfPermission(_context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                       (ContextCompat.checkSelfPermission(_context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        }
        else
        {
            hasPerms = (ContextCompat.checkSelfPermission(_context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) &&
                       (ContextCompat.checkSelfPermission(_context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED);
        }
        setBLEPermitted(hasPerms);
        return hasPerms;
    }

    private boolean IsBLEEnabled() {
        final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean isBtEnabled = false;
        // A device with no Bluetooth adapter is reported as disabled.
        if (btAdapter != null) {
            isBtEnabled = btAdapter.isEnabled();
        }

        setBLEEnabled(isBtEnabled);
        return isBtEnabled;
    }

    private boolean HasLocationPermissions() {
        // Both fine and coarse location must be granted for this to count as permitted.
        boolean hasPerms = (ActivityCompat.checkSelfPermission(_context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                            ActivityCompat.checkSelfPermission(_context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        setLocationPermitted(hasPerms);
        return hasPerms;
    }

    private boolean IsLocationEnabled() {
        LocationManager locationManager = (LocationManager) _context.getSystemService( Context.LOCATION_SERVICE );
        // Only the GPS provider is consulted; a network-only location setting still counts as
        // disabled.
        boolean hasGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        setLocationEnabled(hasGPS);
        return hasGPS;
    }
}
