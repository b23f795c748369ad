/*
 * Routes link clicks in a WebView: navigating to one fixed URL calls googleHomeOpen() on the
 * hosting context and cancels the load, while other URLs go to the default handling.
 */
package com.renbevia.smartplus.presentation.components;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renbevia.smartplus.presentation.refactor_view.onboarding.googlehome.ICallBackFroGoogleHome;

public class HTMLWebClientForApp extends WebViewClient {


    private final ICallBackFroGoogleHome callBack;

    public HTMLWebClientForApp(Context context, String html){
        // The context must implement ICallBackFroGoogleHome, or this cast throws
        // ClassCastException.
        callBack = (ICallBackFroGoogleHome)context;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Exact string match, so any added query or missing trailing slash takes the default path.
        if (url.equals("https://www.vendor.example/")) {
            callBack.googleHomeOpen();
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }
}
