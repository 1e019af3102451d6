/*
 * Hosts the Capacitor web bridge and owns one AppUpdater, running its version check on every
 * resume and shutting it down on destroy. It also sets the WebView cache mode, enables remote
 * debugging only for debuggable builds, and asks for camera permission at creation if it is not
 * already granted.
 */
package com.gartevel.nexo;

import android.Manifest;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    private AppUpdater updater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updater = new AppUpdater(this);
        if (this.bridge != null) {
            this.bridge.getWebView().getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, 100);
        }
    }

    @Override
    public void onResume() { super.onResume(); if (updater != null) updater.check(); }

    @Override
    public void onDestroy() { if (updater != null) updater.close(); super.onDestroy(); }
}
