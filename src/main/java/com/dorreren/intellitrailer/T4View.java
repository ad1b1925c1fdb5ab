/*
 * Hosts a WebView that loads the booking portal with settings read from XML attributes and exposes
 * T4AppInterface to the page as "T4". The page calls native code through the app* wrapper
 * functions in jsFunction. Results go back through sendReturnValue, which calls the page's
 * returnValue on the UI thread once the interface reports it is loaded. The required order is: the
 * constructor reads attributes, onFinishInflate configures the WebView and creates the lock
 * manager and app interface, and then reload fetches the server version and loads the page.
 */
package com.dorreren.intellitrailer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Random;

import org.json.JSONObject;

public class T4View extends LinearLayout
{
    /**
     * Each wrapper forwards to the same-named method on the T4 interface, serialising its argument
     * with JSON.stringify. The string is handed to JavascriptWebViewClient.
     */
    private String jsFunction =
        "function appLoadingComplete(){  }" +
        "function appGetLocation(){ T4.getLocation(); }" +
        "function appTakePhoto(data) { T4.takePhoto(JSON.stringify(data)); }" +
        "function appUnlock(data) { T4.unlock(JSON.stringify(data)); }" +
        "function appOfflineUnlock(data) { T4.offlineUnlock(JSON.stringify(data)); }" +
        "function appFindLock(data) { T4.findLock(JSON.stringify(data)); }" +
        "function appfindMultipleLocks(data) { T4.findMultipleLocks(JSON.stringify(data)); }" +
        "function appRestartApp() { T4.restartApp(); }" +
        "function openExternal(data) { T4.openExternal(JSON.stringify(data)); }" +
        "function appPermissions() { T4.openAppPermissions(); }" +
        "function appLocationSettings() { T4.openLocationSettings(); }" +
        "function appRequestState() { T4.RequestDeviceState(); }" +
        "function appEnsureBluetooth() { T4.EnsureBluetooth(); }" +
        "function appEnsureLocation() { T4.EnsureLocation(); }";

    /**
     * Sent to the page as the appVersion query parameter.
     */
    private static final String VERSION = "4.3";
    private static final String TAG = "";
    public String externalId = "";
    public String privateKey = "";
    public String appScheme = "";
    public String settingsKey = "";
    public String fileProvider = "";
    public String overrideUri = "";
    public boolean IsDev = false;

    public T4ViewEventHandler EventHandler;
    public T4LockManager LockManager;

    private WebView _webView;
    private Context _context;

    /**
     * Incremented by every reload and sent as the count parameter, so successive load URLs differ.
     */
    private int _loadCount = 0;

    private T4AppInterface _appInterface;

    private String _savedUri = "";

    public T4View(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        _context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.t4view, this, true);

        // Resource references are resolved here. overrideUri and IsDev are read raw, and IsDev is
        // true only for the exact text "true".
        externalId = ConvertResource(attrs.getAttributeValue(null, "externalId"));
        privateKey = ConvertResource(attrs.getAttributeValue(null, "privateKey"));
        appScheme = ConvertResource(attrs.getAttributeValue(null, "scheme"));
        settingsKey = ConvertResource(attrs.getAttributeValue(null, "settingsKey"));
        fileProvider = ConvertResource(attrs.getAttributeValue(null, "provider"));
        overrideUri = attrs.getAttributeValue(null, "overrideUri");
        IsDev = "true".equals(attrs.getAttributeValue(null, "IsDev"));

        _context = context;
        _webView = findViewById(R.id.webview);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        WebSettings webSettings = _webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        WebView.setWebContentsDebuggingEnabled(IsDev);

        // JavaScript must be enabled for the T4 interface and the wrapper functions to run.
        _webView.setWebViewClient(new JavascriptWebViewClient(jsFunction, this)
        {
            @Override
            public void onPageFinished(WebView webView, String url)
            {
                super.onPageFinished(webView, url);

                // Acts only once progress reports 100, skipping page-finished events that come
                // before the page has fully loaded.
                if (_webView.getProgress() < 100)
                    return;

                _webView.addJavascriptInterface(_appInterface, "T4");
                _appInterface.notifyLoadingComplete();

                // The evaluateJavascript result comes back JSON-encoded, so a page returning
                // boolean true gives the text "true".
                callUI("notifyCameraState(3);", (String value) -> { });

                callUI("notifyDeviceInitialized()", (String value) -> {
                    if (!"true".equals(value)) {
                        System.out.println("Failed");
                    }
                });
            }
        });

        _webView.setWebChromeClient(new WebChromeClient()
        {
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
            {
                // Grants geolocation to every origin for this request only, since retain is false.
                callback.invoke(origin, true, false);
            }
        });

        // Both objects must exist before reload, because its UI-thread step and onPageFinished use
        // _appInterface.
        LockManager = new T4LockManager(_context, this);
        _appInterface = new T4AppInterface(this.getContext(), this);

        ((Activity)getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        reload();
    }

    private String ConvertResource(String id)
    {
        try
        {
            if(id.indexOf("@") == 0)
                return _context.getResources().getString(Integer.parseInt(id.substring(1)));
        }
        catch(Exception ex) {}
        return id;
    }

    public String Serialize()
    {
        return _appInterface.Serialize();
    }

    public void Deserialize(String json)
    {
        _appInterface.Deserialize(json);
    }

    /**
     * The version lookup does network I/O, so it runs on a background thread. The WebView is only
     * touched back on the UI thread.
     */
    public void reload()
    {
        _loadCount++;

        new Thread(new Runnable() {
            @Override
            public void run() {
                String settings = (settingsKey != null && !settingsKey.isEmpty()) ? "&settingsKey=" + settingsKey : "";
                String scheme = "&appScheme=" + appScheme;
                String version = getCurrentServerVersion();

                ((Activity) _context).runOnUiThread(() -> {
                    // A URI set through SetUri takes priority over the built URL. settingsKey is
                    // appended only when it is non-empty.
                    if (_savedUri != null && _savedUri != "") {
                        _webView.loadUrl(_savedUri);
                    } else {
                        _webView.loadUrl(GetBaseUri() + "?count=" + _loadCount + "&v=" + version + "&externalId=" + externalId + "&privateKey=" + privateKey + settings + "&appVersion=" + VERSION + scheme);
                    }

                        _webView.addJavascriptInterface(_appInterface, "T4");
                });
            }
        }).start();
    }

    public void callUI(String script, ValueCallback<String> callback)
    {
        ((Activity) getContext()).runOnUiThread(() -> {
            _webView.evaluateJavascript(script, callback);
        });
    }

    /**
     * While the interface is not loaded, each call sleeps 1 second on a new thread and retries,
     * with no retry limit. JSONObject.quote turns the value into a JavaScript string literal, and
     * null is passed as JavaScript null.
     */
    public void sendReturnValue(String operation, String value)
    {
        if (!_appInterface.IsLoaded) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }

                    sendReturnValue(operation, value);
                }
            }).start();

            return;
        }

        ((Activity) getContext()).runOnUiThread(() -> {
            if (value == null) {
                _webView.evaluateJavascript("returnValue('" + operation + "', null);", null);
            }
            else {
                _webView.evaluateJavascript("returnValue('" + operation + "', " + JSONObject.quote(value) + ");", null);
            }
        });
    }

    public boolean canGoBack()
    {
        return _webView.canGoBack();
    }

    /**
     * Asks the page to run its own back() function instead of moving back through the WebView
     * history.
     */
    public void goBack()
    {
        ((Activity) getContext()).runOnUiThread(() -> {
            _webView.evaluateJavascript("back();", null);
        });
    }

    public void appLoaded()
    {
        if (EventHandler != null)
            EventHandler.onLoaded();
    }

    /**
     * A non-empty overrideUri wins. Otherwise IsDev picks the test or production base.
     */
    private String GetBaseUri()
    {
        String base = IsDev ? "https://booking-test.portal.example/" : "https://booking.portal.example/";
        return (overrideUri != null && !overrideUri.isEmpty()) ? overrideUri : base;
    }

    public String getCurrentUri()
    {
        return _webView.getUrl();
    }

    public void SetUri(String uri) {
        _savedUri = uri;
    }

    /**
     * The timestamp parameter and disabled caching force a fresh read. For example, lines " 1 2"
     * and "3" become "123". On any failure it returns a random number from 0 to 999, so the v
     * parameter still changes.
     */
    private String getCurrentServerVersion()
    {
        try
        {
            URL versionUrl = new URL(GetBaseUri()+"Turbo.Client.Version.txt?i="+ Calendar.getInstance().getTimeInMillis());
            HttpURLConnection restConnection = (HttpURLConnection) versionUrl.openConnection();
            restConnection.setUseCaches(false);
            restConnection.setRequestMethod("GET");
            restConnection.connect();

            BufferedReader br=new BufferedReader(new InputStreamReader(restConnection.getInputStream()));
            String res = "";

            String line;
            while((line=br.readLine()) != null) {
                res+=line;
            }

            res = res.replace(" ","").replace("\r","").replace("\n","");
            return res;
        }
        catch(Exception ex)
        {
            System.out.println(ex.getMessage());
            return ""+ new Random().nextInt(1000);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        _appInterface.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Null-checked because it can be called before onFinishInflate creates the interface.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (_appInterface != null) {
            _appInterface.onActivityResult(requestCode, resultCode, data);
        }
    }
}
