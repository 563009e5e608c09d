package com.mironex.driver;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stands in for the device's WebView provider under Robolectric: a no-op service-worker controller
 * (Robolectric has none), and {@link #launch()} sets a System WebView package before the host
 * starts MainActivity.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    /**
     * Each call returns a new no-op controller. Settings come back null, so anything reading them
     * gets null.
     */
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }

    /**
     * The package must be set before setup(), which takes the activity through create, start and
     * resume.
     */
    static ActivityController<MainActivity> launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }
}
