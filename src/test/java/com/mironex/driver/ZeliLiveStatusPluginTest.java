/*
 * Each test launches MainActivity afresh and drives the plugin the way page script would, by
 * posting JSON messages to the "androidBridge" interface on the shadow WebView. After draining
 * every looper, it reads the bridge's answer as the last JavaScript the WebView evaluated. The
 * posted status notification is read from the shadow NotificationManager under id 4711, and taps
 * are simulated by sending that notification's action PendingIntents. All the helpers use the
 * controller and shadows set in launch(). One test destroys the activity and calls launch() again
 * so that the receiver is registered under a lower SDK level.
 */
package com.mironex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 2 to 5: the web app's calls to ZeliLiveStatus, posted to the bridge as its JavaScript does. */
@RunWith(RobolectricTestRunner.class)
public class ZeliLiveStatusPluginTest {

    /**
     * Action of the tap broadcast. Tests check it on the action PendingIntents and also send it
     * directly to probe the plugin's receiver.
     */
    private static final String TAP = "com.mironex.driver.LIVE_STATUS_ACTION";

    /**
     * Kept so that tests can destroy the activity and so trigger its teardown.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowWebView webView;
    private ShadowNotificationManager notifications;

    @Before
    public void launch() {
        controller = ShadowServiceWorkerController.launch();
        activity = controller.get();
        webView = shadowOf(activity.getBridge().getWebView());
        notifications = shadowOf(activity.getSystemService(NotificationManager.class));
    }

    /** Posts a call to the "androidBridge" interface and returns the script the bridge answers with. */
    private String call(String callbackId, String method, String options) {
        // The message is built by string concatenation, so options must already be valid JSON
        // text. The callbackId is what ties a reply script back to this call.
        MessageHandler bridge = (MessageHandler) webView.getJavascriptInterface("androidBridge");
        bridge.postMessage("{\"type\":\"message\",\"callbackId\":\"" + callbackId
                + "\",\"pluginId\":\"ZeliLiveStatus\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        // The call and its reply pass through queued looper work, so the reply only exists after
        // idling.
        idle();
        // Only the latest script is returned. Tests that may get no reply wrap the result in
        // String.valueOf before using it.
        return webView.getLastEvaluatedJavascript();
    }

    private void idle() {
        // Idles every looper, then the main looper again, because work run on another looper can
        // post more work back to main.
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertResolved(String callbackId, String reply) {
        // The reply is used as the failure message, so a failed check shows the whole script.
        assertTrue(reply, reply.contains("\"callbackId\":\"" + callbackId + "\"") && reply.contains("\"success\":true"));
    }

    private String show(String callbackId, String extra) {
        // extra is spliced in just before the closing brace, so it must be empty or start with a
        // comma.
        return call(callbackId, "show", "{\"visible\":true,\"brand\":\"Zeli\",\"detail\":\"On a ride\"" + extra + "}");
    }

    private Notification status() {
        // Returns null once the status has been cancelled, which the hide test relies on.
        return notifications.getNotification(4711);
    }

    private void tap(int action) throws Exception {
        // Fires the chosen action's PendingIntent as a tap would, then idles so the receiver and
        // the bridge event run.
        status().actions[action].actionIntent.send();
        idle();
    }

    @Test
    public void showPostsTheOngoingStatusAndResolves() {
        assertResolved("s1", show("s1", ",\"title\":\"Pickup at 5th Ave\",\"dot\":\"#EF4444\",\"actions\":["
                + "{\"id\":\"open_app\",\"label\":\"Open\"},{\"id\":\"go_offline\",\"label\":\"Go offline\"}]"));
        Notification n = status();
        // Title is the brand and the detail joined by a middle dot: "Zeli" and "On a ride" give
        // "Zeli · On a ride".
        assertEquals("Zeli \u00b7 On a ride", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Pickup at 5th Ave", n.extras.getString(Notification.EXTRA_TEXT));
        // The dot "#EF4444" becomes 0xFFEF4444, the same RGB with full alpha.
        assertEquals(0xFFEF4444, n.color);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("zeli_driver_status", n.getChannelId());
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        assertEquals(2, n.actions.length);
        assertEquals("Open", n.actions[0].title);
        assertTrue(shadowOf(n.actions[0].actionIntent).isActivity());
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.actions[0].actionIntent).getSavedIntent().getComponent().getClassName());
        // Actions other than open_app go out as package broadcasts that carry their id in the
        // "actionId" extra.
        assertTrue(shadowOf(n.actions[1].actionIntent).isBroadcast());
        Intent broadcast = shadowOf(n.actions[1].actionIntent).getSavedIntent();
        assertEquals(TAP, broadcast.getAction());
        assertEquals("go_offline", broadcast.getStringExtra("actionId"));
    }

    @Test
    public void showFallsBackAndLimitsActions() {
        // With an invalid dot, no title and four actions: the entry without an id is skipped and
        // only the first two valid ones are kept, so the notification shows A and B and drops C.
        show("s1", ",\"dot\":\"not-a-colour\",\"actions\":[{\"id\":\"a\",\"label\":\"A\"},{\"label\":\"No id\"},"
                + "{\"id\":\"b\",\"label\":\"B\"},{\"id\":\"c\",\"label\":\"C\"}]");
        Notification n = status();
        assertEquals("You are online and receiving jobs.", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0xFF22C55E, n.color);
        assertEquals(2, n.actions.length);
        assertEquals("A", n.actions[0].title);
        assertEquals("B", n.actions[1].title);

        activity.getSystemService(NotificationManager.class).cancelAll();
        // With notifications disabled, show must still resolve the call but post nothing.
        notifications.setNotificationsEnabled(false);
        assertResolved("s2", show("s2", ""));
        assertEquals(0, notifications.size());
    }

    @Test
    public void hideAndShowWithoutVisibleCancelTheStatus() {
        // The three ways of clearing are hide, show with visible false, and show with visible
        // absent, which counts as not visible.
        String[][] clears = {{"hide", "{}"}, {"show", "{\"visible\":false}"}, {"show", "{}"}};
        for (String[] clear : clears) {
            show("s", "");
            assertResolved("c", call("c", clear[0], clear[1]));
            // The failure message names the case that failed.
            assertNull(clear[0] + clear[1], status());
        }
    }

    @Test
    public void actionTapReachesActionTappedListeners() throws Exception {
        call("l1", "addListener", "{\"eventName\":\"actionTapped\"}");
        show("s1", ",\"actions\":[{\"id\":\"go_offline\",\"label\":\"Go offline\"}]");
        tap(0);
        // The event arrives as a success reply on the addListener callback id l1, carrying the
        // tapped action id as data.
        String event = webView.getLastEvaluatedJavascript();
        assertResolved("l1", event);
        assertTrue(event, event.contains("\"data\":{\"actionId\":\"go_offline\"}"));
    }

    @Test
    public void tapBeforeAnyListenerIsDeliveredWhenOneRegisters() throws Exception {
        show("s1", ",\"actions\":[{\"id\":\"go_offline\",\"label\":\"Go offline\"}]");
        // The tap happens before any listener exists, so the plugin must hold it and deliver it as
        // the reply to the later addListener.
        tap(0);
        String event = call("l1", "addListener", "{\"eventName\":\"actionTapped\"}");
        assertResolved("l1", event);
        assertTrue(event, event.contains("\"data\":{\"actionId\":\"go_offline\"}"));
    }

    @Test
    public void broadcastWithoutActionIdIsDropped() {
        // The broadcast is addressed to this package but has no actionId. If it had been held as a
        // pending tap, registering would answer l1 with it.
        activity.sendBroadcast(new Intent(TAP).setPackage(activity.getPackageName()));
        idle();
        String reply = String.valueOf(call("l1", "addListener", "{\"eventName\":\"actionTapped\"}"));
        assertFalse(reply, reply.contains("\"l1\""));
    }

    @Test
    public void belowApi33AnotherAppsTapBroadcastIsNotReceived() {
        // Destroys the running activity first, so its receiver is gone before the activity is
        // relaunched.
        controller.destroy();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is lowered to API 32 only while launch() registers the receiver. It is restored
        // in finally so that later code sees the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        try {
            launch();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Implicit broadcast with no package set, as another app could send. The reply must not
        // carry its actionId.
        activity.sendBroadcast(new Intent(TAP).putExtra("actionId", "forged"));
        idle();
        String reply = String.valueOf(call("l1", "addListener", "{\"eventName\":\"actionTapped\"}"));
        assertFalse(reply, reply.contains("forged"));
    }

    @Test
    public void destroyUnregistersTheTapReceiver() {
        // Exactly one receiver for the tap action is expected while the activity runs, and none
        // after destroy.
        assertEquals(1, receiversFor(TAP));
        controller.destroy();
        assertEquals(0, receiversFor(TAP));
    }

    private int receiversFor(String action) {
        int count = 0;
        // Counts every receiver in the application whose filter includes the action, whoever
        // registered it.
        for (ShadowApplication.Wrapper w : shadowOf(activity.getApplication()).getRegisteredReceivers()) {
            if (w.intentFilter.hasAction(action)) count++;
        }
        return count;
    }
}
