/*
 * Base activity that hosts a T4View, saves and restores its URI and serialized state across
 * recreation, forwards activity and permission results to it, and maps the back key to in-view
 * history. Subclasses must assign view and loader in onCreate, because onStart uses them at once.
 * Two seconds after creation it asks Play for an app update, starts an immediate flow if one is
 * available, and completes the install when its listener sees the download finish.
 */
package com.dorreren.intellitrailer;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

public class MainActivityBase extends AppCompatActivity implements InstallStateUpdatedListener {

    // Variables
    private String _storedUri = "";
    /**
     * Both stay empty unless a saved Bundle is supplied, so a fresh start passes empty strings to
     * the view.
     */
    private String _savedState = "";
    private AppUpdateManager _updateManager;

    protected T4View view;
    protected View loader;

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("T4LastUri", view.getCurrentUri());
        savedInstanceState.putString("T4State", view.Serialize());
        super.onSaveInstanceState(savedInstanceState);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(savedInstanceState != null){
            // If a key is missing, getString returns null, and that null replaces the empty
            // default.
            _storedUri = savedInstanceState.getString("T4LastUri");
            _savedState = savedInstanceState.getString("T4State");
        }

        // Posted to the main looper with a 2000 ms delay, so the check runs outside onCreate but
        // on the UI thread.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                checkForUpdates();
            }
        }, 2000);
    }

    @Override
    protected void onStart(){
        super.onStart();
        view.SetUri(_storedUri);
        view.Deserialize(_savedState);

        // The handler is replaced on each onStart; runOnUiThread lets onLoaded be called from any
        // thread.
        view.EventHandler = new T4ViewEventHandler() {
            @Override
            public void onLoaded() {
                runOnUiThread(() -> {
                    loader.setVisibility(View.GONE);
                    view.setVisibility(View.VISIBLE);
                });
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        view.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        view.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the view's history and finishes the activity only when none is left;
        // returning true consumes the key.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            if (view.canGoBack())
                view.goBack();
            else
                this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void checkForUpdates() {
        // Creates instances of the manager.
        _updateManager = AppUpdateManagerFactory.create(this);

        // Lets onStateUpdate see install progress; onDestroy unregisters it.
        _updateManager.registerListener(this);

        // Requests the update info and handles it once available.
        _updateManager.getAppUpdateInfo().addOnSuccessListener(result -> {
            handleAppUpdateInfo(result);
        });
    }

    private void handleAppUpdateInfo(AppUpdateInfo updateInfo) {
        if (updateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
            try {
                // Request code 0. A failure to send the intent is ignored, so the app keeps
                // running on the current version.
                _updateManager.startUpdateFlowForResult(updateInfo, AppUpdateType.IMMEDIATE, this, 0);
            } catch (IntentSender.SendIntentException e) {
                // ignore
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Still null if the activity is destroyed before the delayed check has run.
        if (_updateManager != null)
            _updateManager.unregisterListener(this);
        super.onDestroy();
    }

    @Override
    public void onStateUpdate(InstallState state) {
        if (state.installStatus()==InstallStatus.DOWNLOADED){
            // _updateManager is set here, because this listener is only registered after it is
            // created.
            _updateManager.completeUpdate();
        }
    }

}
