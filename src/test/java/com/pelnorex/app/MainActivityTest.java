/*
 * Robolectric tests for MainActivity, plus start(), which the plugin tests use to get a running
 * activity and bridge. One test checks that the bridge has the updater plugin and that WebView
 * overscroll is off; the other checks that each generated R constant maps back to its own resource
 * type and name.
 */
package com.pelnorex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.view.View;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Starts the app as Android would. Robolectric's host has no WebView package, which
     * Capacitor's version check asks for.
     */
    static MainActivity start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        // Set before setup(), since Capacitor reads the WebView package while the bridge starts.
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startsTheBridgeWithTheUpdaterPlugin() {
        MainActivity activity = start();
        assertNotNull(activity.getBridge().getPlugin("AndroidApkUpdater"));
        assertEquals(View.OVER_SCROLL_NEVER, activity.getBridge().getWebView().getOverScrollMode());
    }

    @Test
    public void everyFieldOfRNamesItsResource() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                // R fields are static, so no instance is passed.
                int id = field.getInt(null);
                assertEquals(type.getSimpleName(), resources.getResourceTypeName(id));
                // Resource names may contain dots, which R field names write as underscores.
                assertEquals(field.getName(), resources.getResourceEntryName(id).replace('.', '_'));
            }
        }
    }
}
