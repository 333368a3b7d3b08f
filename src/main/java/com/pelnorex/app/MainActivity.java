/*
 * Starts the Capacitor bridge activity with the APK updater plugin registered before
 * super.onCreate builds the bridge, then disables web view overscroll.
 */
package com.pelnorex.app;

import android.os.Bundle;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(AndroidApkUpdaterPlugin.class);
        super.onCreate(savedInstanceState);
        getBridge().getWebView().setOverScrollMode(WebView.OVER_SCROLL_NEVER);
    }
}
