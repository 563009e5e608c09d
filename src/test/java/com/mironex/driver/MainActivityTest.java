/*
 * Launches MainActivity through the shadow helper, which first sets a WebView package, and checks
 * what its start leaves behind: the ZeliLiveStatus plugin on the bridge, the settings of the two
 * notification channels, and the app URL both known to the bridge and loaded into its WebView.
 */
package com.mironex.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the host starts MainActivity, its channels and the bridge with the plugin. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startRegistersPluginCreatesChannelsAndLoadsTheApp() {
        // setup() runs the activity through create, start and resume, so the channels and the
        // bridge already exist when get() returns.
        MainActivity activity = ShadowServiceWorkerController.launch().get();
        Bridge bridge = activity.getBridge();
        assertNotNull(bridge.getPlugin("ZeliLiveStatus"));

        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        // The channel ids are looked up directly, so a channel missing or created under another id
        // fails here.
        NotificationChannel jobs = nm.getNotificationChannel("zeli_driver_jobs");
        assertEquals("New jobs", jobs.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, jobs.getImportance());
        assertArrayEquals(new long[]{0, 260, 140, 260}, jobs.getVibrationPattern());
        assertTrue(jobs.canShowBadge());
        assertEquals(Notification.VISIBILITY_PUBLIC, jobs.getLockscreenVisibility());

        // The status channel is expected to be quiet: low importance, no sound, no vibration and
        // no badge.
        NotificationChannel status = nm.getNotificationChannel("zeli_driver_status");
        assertEquals("Duty status", status.getName());
        assertEquals(NotificationManager.IMPORTANCE_LOW, status.getImportance());
        assertNull(status.getSound());
        assertFalse(status.shouldVibrate());
        assertFalse(status.canShowBadge());

        assertEquals("https://localhost", bridge.getAppUrl());
        // The shadow records the last URL passed to the WebView, so this proves the page was
        // really loaded, not only configured.
        assertEquals(bridge.getAppUrl(), shadowOf(bridge.getWebView()).getLastLoadedUrl());
    }
}
