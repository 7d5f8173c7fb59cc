package org.syteria.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.syteria.app.TempleMessagingService.*;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;

/** The service, MainActivity and CallActionReceiver, started by Robolectric as Android starts them. */
@RunWith(RobolectricTestRunner.class)
public class TempleAppTest {
    static final String HEX = "0123456789abcdef0123456789abcdef", SITE = "http://localhost:8080/";
    Application app = RuntimeEnvironment.getApplication();
    NotificationManager nm = app.getSystemService(NotificationManager.class);
    ActivityController<MainActivity> activity;

    @Before public void bound() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PushState.bind(app, "acct", "bind", true);
    }

    /** A push for the stored binding that expires in a minute; the pairs add to or override it. */
    static void push(String... pairs) {
        Bundle b = new Bundle();
        b.putString("account", "acct");
        b.putString("binding", "bind");
        b.putString("expires", String.valueOf(System.currentTimeMillis() / 1000 + 60));
        for (int i = 0; i < pairs.length; i += 2) b.putString(pairs[i], pairs[i + 1]);
        Robolectric.setupService(TempleMessagingService.class).onMessageReceived(new RemoteMessage(b));
    }

    Notification posted(String tag) { return shadowOf(nm).getNotification(tag, 1); }

    static String text(Notification n, String key) { return String.valueOf(n.extras.getCharSequence(key)); }

    void open(Intent intent) { activity = Robolectric.buildActivity(MainActivity.class, intent).setup(); }

    void tap(PendingIntent tapped) { open(shadowOf(tapped).getSavedIntent()); }

    WebView web() { return (WebView) ((ViewGroup) activity.get().findViewById(android.R.id.content)).getChildAt(0); }

    String loaded() { return shadowOf(web()).getLastLoadedUrl(); }

    @Test public void messagePushShowsItsPreviewOrTheFallback() {
        push("type", "directmessage", "id", "7", "preview_title", "Ana", "preview_body", "Hi");
        push("type", "mention", "id", "8", "preview_title", " ");
        Notification n = posted("directmessage:acct:7");
        assertEquals(MESSAGES, n.getChannelId());
        assertEquals("Ana", text(n, Notification.EXTRA_TITLE));
        assertEquals("Hi", text(n, Notification.EXTRA_TEXT));
        n = posted("mention:acct:8");
        assertEquals("Temple Messages", text(n, Notification.EXTRA_TITLE));
        assertEquals("Open the Temple to view the update.", text(n, Notification.EXTRA_TEXT));
    }

    @Test public void incomingCallRingsWithAnswerAndDecline() {
        push("type", "incomingcall", "id", HEX);
        push("type", "incomingcall", "id", "not-hex");
        Notification n = posted("call:acct:" + HEX);
        assertEquals(CALLS, n.getChannelId());
        assertTrue((n.flags & Notification.FLAG_INSISTENT) != 0);
        assertEquals("Decline", n.actions[0].title);
        assertEquals("Answer", n.actions[1].title);
        n = posted("call:acct:not-hex");
        assertEquals(1, n.actions.length);
        assertEquals("Open call", n.actions[0].title);
    }

    @Test public void missedCallReplacesTheRingingCall() {
        push("type", "incomingcall", "id", HEX);
        push("type", "missedcall", "id", HEX);
        assertEquals(1, shadowOf(nm).size());
        assertEquals(MESSAGES, posted("call:acct:" + HEX).getChannelId());
    }

    @Test public void otherTypesPostOnTheirChannels() {
        String[][] cases = { { "calendarinvite", CALENDAR, "Temple Calendar" },
            { "loginapproval", ACTIVITY, "New Temple login request" }, { "follow", ACTIVITY, "Temple Activity" } };
        for (String[] c : cases) {
            push("type", c[0], "id", "1");
            assertEquals(c[1], posted(c[0] + ":acct:1").getChannelId());
            assertEquals(c[2], text(posted(c[0] + ":acct:1"), Notification.EXTRA_TITLE));
        }
        assertEquals(4, nm.getNotificationChannels().size());
        assertTrue(nm.getNotificationChannel(MESSAGES).getSound().toString().endsWith("/" + R.raw.message));
        assertTrue(nm.getNotificationChannel(CALLS).getSound().toString().endsWith("/" + R.raw.call));
    }

    @Test public void pushesAreDropped() {
        push("account", "other");
        push("expires", "1");
        push("expires", null);
        push("expires", "soon");
        PushState.bind(app, "acct", "bind", false);
        push();
        PushState.bind(app, "acct", "bind", true);
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        push();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(nm).setNotificationsEnabled(false);
        push();
        assertEquals(0, shadowOf(nm).size());
        shadowOf(nm).setNotificationsEnabled(true);
        push();
        assertEquals(1, shadowOf(nm).size());
    }

    @Test public void newTokenMarksTheTokenDirty() {
        Robolectric.setupService(TempleMessagingService.class).onNewToken("t");
        assertTrue(PushState.prefs(app).getBoolean("token_dirty", false));
    }

    @Test public void routeKeepsOnlySitePaths() {
        assertEquals("/rooms/1", PushState.route("/rooms/1"));
        for (String url : new String[] { null, "https://evil.example/", "//evil.example/", "javascript:alert(1)" })
            assertEquals("/", PushState.route(url));
    }

    @Test public void declineStopsTheRinging() throws Exception {
        push("type", "incomingcall", "id", HEX);
        posted("call:acct:" + HEX).actions[0].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertEquals(0, shadowOf(nm).size());
    }

    @Test public void launcherStartLoadsTheSite() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        open(new Intent(Intent.ACTION_MAIN));
        assertEquals(4, nm.getNotificationChannels().size());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity.get()).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(SITE, loaded());
    }

    @Test public void siteBindsAndUnbindsThisDevice() throws Exception {
        PushState.bind(app, "", "", false);
        open(null);
        Object js = shadowOf(web()).getJavascriptInterface("TempleMobile");
        Method bind = js.getClass().getMethod("bind", String.class, String.class, boolean.class);
        bind.invoke(js, "acct", "bind", true);
        push("id", "1");
        bind.invoke(js, "acct", "bind", false);
        push("id", "2");
        assertEquals(1, shadowOf(nm).size());
    }

    @Test public void tappingANotificationOpensItsTarget() {
        push("type", "roommessage", "id", "1", "url", "/rooms/1");
        tap(posted("roommessage:acct:1").contentIntent);
        assertEquals(SITE + "rooms/1", loaded());
        PushState.bind(app, "acct", "other", true);
        activity.newIntent(activity.get().getIntent());
        assertEquals(SITE, loaded());
    }

    @Test public void answeringACallStopsTheRingingAndOpensTheCall() {
        push("type", "incomingcall", "id", HEX, "url", "/calls/1");
        tap(posted("call:acct:" + HEX).actions[1].actionIntent);
        assertEquals(0, shadowOf(nm).size());
        assertEquals(SITE + "calls/1", loaded());
        activity.newIntent(new Intent(activity.get().getIntent()).putExtra("expires", 1L));
        assertEquals(SITE, loaded());
    }
}
