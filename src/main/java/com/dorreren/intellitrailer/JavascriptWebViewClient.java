/*
 * WebViewClient that runs a fixed script on each page once it finishes loading and keeps only
 * network (http or https) URLs inside the WebView; any other scheme is handed to the system as a
 * view intent.
 */
package com.dorreren.intellitrailer;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class JavascriptWebViewClient extends WebViewClient {
    private String _javascript;
    private T4View _t4View;

    public JavascriptWebViewClient(String javascript, T4View t4View) {
        _javascript = javascript;
        _t4View = t4View;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // The null callback discards the script's result.
        view.evaluateJavascript(_javascript, null);
    }

    /**
     * Older overload, for API levels that do not call the WebResourceRequest version.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView load the URL itself.
        if (URLUtil.isNetworkUrl(String.valueOf(url)))
            return false;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.valueOf(url)));
        try {
            view.getContext().startActivity(intent);
        } catch (ActivityNotFoundException ex) {}
        return true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (URLUtil.isNetworkUrl(String.valueOf(request.getUrl())))
            return false;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.valueOf(request.getUrl())));
        try {
            view.getContext().startActivity(intent);
        } catch (ActivityNotFoundException ex) {}
        return true;
    }
}
