package com.mironex.driver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register the plugin before the bridge initializes in super.onCreate.
        registerPlugin(ZeliLiveStatusPlugin.class);
        // Create the job alert channel before the bridge starts.
        createJobsChannel();
        // Calls run before super.onCreate so the plugin and channel exist before the bridge
        // starts.
        super.onCreate(savedInstanceState);
    }

    /**
     * High-importance channel for job alerts, with its own id so it can be
     * tuned independently of other notification channels.
     */
    private void createJobsChannel() {
        // Channels exist only from API 26, so older devices skip this and post without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;
        // Once a channel exists, its importance and vibration are fixed by the user and system,
        // and later calls only update the name and description.
        NotificationChannel channel = new NotificationChannel(
            "zeli_driver_jobs",
            "New jobs",
            NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("Ride and delivery offers, and updates to a job you are on.");
        channel.enableVibration(true);
        // A short double-pulse distinct from the default.
        channel.setVibrationPattern(new long[]{0, 260, 140, 260});
        channel.setShowBadge(true);
        // Show fully on the lock screen.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(channel);
    }
}
