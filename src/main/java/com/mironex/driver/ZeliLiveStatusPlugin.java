package com.mironex.driver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

/**
 * Programmatic control of the ongoing "you're online" status notification.
 * JS drives it with show/hide, and taps on its action buttons come back as
 * actionTapped events.
 */
@CapacitorPlugin(name = "ZeliLiveStatus")
public class ZeliLiveStatusPlugin extends Plugin {

    // A dedicated, silent, low-importance channel, separate from the
    // job-alert channel, so the persistent status never pings or buzzes.
    private static final String CHANNEL_ID = "zeli_driver_status";
    /**
     * A fixed id means every show() replaces the one status notification, and hide() cancels it by
     * the same id.
     */
    private static final int NOTIFICATION_ID = 4711;
    /**
     * The tap broadcast goes to this package only and the receiver is not exported, so only this
     * app's own PendingIntents reach it.
     */
    private static final String ACTION_TAP = "com.mironex.driver.LIVE_STATUS_ACTION";
    private static final String EXTRA_ACTION_ID = "actionId";

    private BroadcastReceiver receiver;

    @Override
    public void load() {
        createChannel();
        // Listen for taps on the notification's action buttons and surface
        // them to JS as actionTapped events.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String actionId = intent.getStringExtra(EXTRA_ACTION_ID);
                // An intent without an action id is dropped rather than sent to JS with a null id.
                if (actionId == null) return;
                JSObject data = new JSObject();
                data.put(EXTRA_ACTION_ID, actionId);
                // Retaining the event means it is queued for JS listeners that register after the
                // tap.
                notifyListeners("actionTapped", data, true);
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_TAP);
        // API 33 and up require an explicit exported flag when registering a runtime receiver;
        // ContextCompat passes it there, and below API 33 guards the receiver with the app's
        // signature permission instead.
        ContextCompat.registerReceiver(getContext(), receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void handleOnDestroy() {
        if (receiver != null) {
            // Unregistering a receiver that is already gone throws IllegalArgumentException, so it
            // is ignored here.
            try { getContext().unregisterReceiver(receiver); } catch (IllegalArgumentException ignored) {}
            receiver = null;
        }
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        // IMPORTANCE_LOW: shows in the shade but makes no sound, so a persistent
        // status never pings or vibrates.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, "Duty status", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Shows whether you are online and your current ride.");
        channel.setShowBadge(false);
        channel.enableVibration(false);
        channel.setSound(null, null);
        NotificationManager nm = getContext().getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(channel);
    }

    @PluginMethod
    public void show(PluginCall call) {
        Boolean visible = call.getBoolean("visible", false);
        // A missing or false "visible" counts as a hide request, so show({}) clears the
        // notification.
        if (visible == null || !visible) {
            hideInternal();
            call.resolve();
            return;
        }

        String brand = call.getString("brand", "Zeli");
        String detail = call.getString("detail", "");
        String title = call.getString("title", null);
        String dotHex = call.getString("dot", "#22C55E");

        // Title line: "<brand> · <detail>".
        String line1 = brand + " \u00b7 " + detail;

        String line2 = title != null ? title : "You are online and receiving jobs.";

        Intent launch = new Intent(getContext(), MainActivity.class);
        launch.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 is distinct from the 100+ codes the action buttons use, so
        // FLAG_UPDATE_CURRENT does not overwrite their intents.
        PendingIntent contentIntent = PendingIntent.getActivity(
                getContext(), 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder b = new NotificationCompat.Builder(getContext(), CHANNEL_ID)
                .setSmallIcon(android.R.drawable.presence_online)
                .setContentTitle(line1)
                .setContentText(line2)
                .setContentIntent(contentIntent)
                .setOngoing(true)   // persistent; cleared by hide()
                .setSilent(true)
                .setShowWhen(false)
                .setColorized(true) // carries the state colour across the notification
                .setColor(parseColor(dotHex, Color.parseColor("#22C55E")))
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                // Show on the lock screen, at low priority.
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_LOW);

        addActions(b, call.getArray("actions"));

        // Post only if notifications are enabled (permission granted on API 33+).
        if (NotificationManagerCompat.from(getContext()).areNotificationsEnabled()) {
            try {
                NotificationManagerCompat.from(getContext()).notify(NOTIFICATION_ID, b.build());
            } catch (SecurityException ignored) {
                // POST_NOTIFICATIONS not granted; resolve anyway.
            }
        }
        call.resolve();
    }

    /**
     * Adds up to 3 of the caller's action buttons. "open_app" opens the app;
     * any other id is broadcast back to this plugin.
     */
    private void addActions(NotificationCompat.Builder b, JSArray actions) {
        if (actions == null) return;
        try {
            // No more than three actions are added; empty or incomplete entries still use one of
            // the three slots.
            for (int i = 0; i < actions.length() && i < 3; i++) {
                JSONObject a = actions.optJSONObject(i);
                if (a == null) continue;
                String id = a.optString("id", "");
                String label = a.optString("label", "");
                if (id.isEmpty() || label.isEmpty()) continue;
                PendingIntent pi;
                if ("open_app".equals(id)) {
                    Intent launch = new Intent(getContext(), MainActivity.class);
                    launch.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // A request code of 100 plus the slot index keeps each button's PendingIntent
                    // separate; with one shared code, FLAG_UPDATE_CURRENT would give every button
                    // the last action id.
                    pi = PendingIntent.getActivity(getContext(), 100 + i, launch,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    Intent tap = new Intent(ACTION_TAP).setPackage(getContext().getPackageName());
                    tap.putExtra(EXTRA_ACTION_ID, id);
                    pi = PendingIntent.getBroadcast(getContext(), 100 + i, tap,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                }
                // An icon of 0 means the button shows text only.
                b.addAction(0, label, pi);
            }
        } catch (Exception ignored) {}
    }

    private static int parseColor(String hex, int fallback) {
        // Color.parseColor throws on null or malformed input, and any such failure returns the
        // fallback.
        try { return Color.parseColor(hex); } catch (Exception e) { return fallback; }
    }

    @PluginMethod
    public void hide(PluginCall call) {
        hideInternal();
        call.resolve();
    }

    private void hideInternal() {
        NotificationManagerCompat.from(getContext()).cancel(NOTIFICATION_ID);
    }
}
