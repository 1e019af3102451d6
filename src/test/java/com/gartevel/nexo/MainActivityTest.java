/*
 * Checks MainActivity's start-up under Robolectric: the WebView loads the app's local page with
 * default caching, and the camera permission is requested only when it has not been granted.
 * launch() is shared with AppUpdaterTest, which starts the app the same way.
 */
package com.gartevel.nexo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.Map;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Launches the app; a device has a WebView package, Robolectric has none, so this gives one. */
    static ActivityController<MainActivity> launch() {
        // Robolectric reports no WebView provider, so one is registered before the activity
        // creates its WebView.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() runs the activity through create, start and resume.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void startLoadsTheWebContentAndAsksForTheCamera() throws Exception {
        MainActivity activity = launch().get();
        WebView webView = activity.getBridge().getWebView();
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        assertEquals(WebSettings.LOAD_DEFAULT, webView.getSettings().getCacheMode());
        // The page is read from what the WebViewClient returns for the intercepted request; the
        // "\A" delimiter makes Scanner read the whole stream as one token.
        String page = new Scanner(shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, get("https://localhost/")).getData(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(page, page.contains("<h1>Dito</h1>"));
        // Without a granted camera, launch requests it with request code 100.
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void startDoesNotAskForAGrantedCamera() {
        // Granting before launch should leave no permission request at all.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity activity = launch().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    /**
     * A minimal main-frame GET with no headers, enough for shouldInterceptRequest to serve the
     * page.
     */
    private static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
