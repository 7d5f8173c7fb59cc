/*
 * Turns incoming Firebase data messages into Android notifications and sets up the four
 * notification channels they use. Each message is checked in turn: its account and binding must
 * match PushState, its expiry must lie in the future, and notifications must be permitted and
 * enabled. Only then are the channels (re)created, a tag and texts derived from the payload, and
 * the tap, answer and decline PendingIntents built for MainActivity and CallActionReceiver. The
 * binding check is repeated under a lock on PushState just before posting, since the binding may
 * change while the notification is being built.
 */
package org.syteria.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class TempleMessagingService extends FirebaseMessagingService {
    static final String MESSAGES = "temple_messages_v1", CALLS = "temple_calls_v1", ACTIVITY = "temple_activity_v1", CALENDAR = "temple_calendar_v1";

    /**
     * Called before every post, so the channels exist before the first notify. Android ignores
     * sound, vibration and importance changes for a channel id that already exists, so changing
     * these settings here only reaches new installs unless the id changes.
     */
    static void channels(Context c) {
        NotificationManager m = c.getSystemService(NotificationManager.class);
        NotificationChannel messages = new NotificationChannel(MESSAGES, "Temple Messages",
                NotificationManager.IMPORTANCE_HIGH);
        messages.setSound(Uri.parse("android.resource://" + c.getPackageName() + "/" + R.raw.message),
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        messages.enableVibration(true);
        NotificationChannel calls = new NotificationChannel(CALLS, "Incoming Temple calls",
                NotificationManager.IMPORTANCE_HIGH);
        calls.setSound(Uri.parse("android.resource://" + c.getPackageName() + "/" + R.raw.call),
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
        calls.enableVibration(true);
        // Pattern in milliseconds: no delay, then vibrate 700, pause 250, vibrate 700, pause 250,
        // vibrate 1100.
        calls.setVibrationPattern(new long[] { 0, 700, 250, 700, 250, 1100 });
        for (NotificationChannel n : new NotificationChannel[] { messages, calls,
                new NotificationChannel(ACTIVITY, "Temple Activity", NotificationManager.IMPORTANCE_DEFAULT),
                new NotificationChannel(CALENDAR, "Temple Calendar", NotificationManager.IMPORTANCE_DEFAULT) }) {
            // Private visibility makes the lock screen show the public version built in
            // onMessageReceived instead of the previews.
            n.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            m.createNotificationChannel(n);
        }
    }

    @Override public void onNewToken(String t) {
        // Only marks the token as needing attention in PushState's preferences; the token value
        // itself is not stored here.
        PushState.prefs(this).edit().putBoolean("token_dirty", true).apply();
    }

    /** Notification payloads may omit previews; a blank preview falls back to the default text. */
    private static String preview(Map<String, String> data, String key, String fallback) {
        String value = data.get(key);
        // Null, empty and whitespace-only values give the fallback; any other value is returned
        // untrimmed.
        return value == null || value.trim().isEmpty() ? fallback : value;
    }

    @Override public void onMessageReceived(RemoteMessage rm) {
        Map<String, String> d = rm.getData();
        String account = d.getOrDefault("account", ""), binding = d.getOrDefault("binding", "");
        // A payload with no account or binding is checked as empty strings rather than being
        // rejected here.
        if (!PushState.matches(this, account, binding)) {
            Log.w("TempleMobile", "Push dropped: no matching enabled device binding");
            return;
        }
        Log.i("TempleMobile", "Native push received for current binding");
        long remaining;
        // expires is in epoch seconds and is scaled to milliseconds. A missing value becomes 0 and
        // is then dropped as expired, and a non-numeric value drops the push silently. Example:
        // expires 90 seconds ahead gives remaining of about 90000.
        try { remaining = Long.parseLong(d.getOrDefault("expires", "0")) * 1000 - System.currentTimeMillis(); }
        catch (Exception e) { return; }
        if (remaining <= 0) {
            Log.w("TempleMobile", "Push dropped: expired"); return; }
        // POST_NOTIFICATIONS is a runtime permission only from Android 13, so older versions skip
        // this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            Log.w("TempleMobile", "Push dropped: Android notification permission denied"); return;
        }
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            Log.w("TempleMobile", "Push dropped: Android notifications disabled"); return;
        }
        channels(this);
        String type = d.getOrDefault("type", "");
        final String id = d.getOrDefault("id", "");
        boolean call = type.equals("incomingcall"), missedCall = type.equals("missedcall");
        boolean message = type.equals("directmessage") || type.equals("roommessage") || type.equals("mention") || type.equals("reactionmessage") || missedCall;
        // A missed call is counted as a message, so it lands on the messages channel instead of
        // the calls channel.
        String channel = call ? CALLS : message ? MESSAGES : type.startsWith("calendar") ? CALENDAR : ACTIVITY;
        // Incoming and missed calls share the "call:" prefix. For account "a" and id "x" both give
        // "call:a:x", so the cancel on the next line removes the ringing call notification before
        // the missed-call one takes its place.
        String tag = (call || missedCall ? "call:" : type + ":") + account + ":" + id;
        if (missedCall) getSystemService(NotificationManager.class).cancel(tag, 1);
        String kind = type.equals("incomingcall")
            ? "Incoming Temple " + (d.getOrDefault("mode", "").equals("video") ? "video" : "audio") + " call"
            : type.equals("missedcall") ? "Missed Temple call"
            : message ? "Temple Messages"
            : type.equals("loginapproval") ? "New Temple login request"
            : type.startsWith("calendar") ? "Temple Calendar" : "Temple Activity";
        String fallbackBody = type.equals("incomingcall") ? "Tap to open the call in Temple Messages."
            : type.equals("missedcall") ? "Open Temple Messages to review."
            : "Open the Temple to view the update.";
        String shownTitle = preview(d, "preview_title", kind);
        String shownBody = preview(d, "preview_body", fallbackBody);
        // The tag is encoded into the data URI so that intents for different notifications are not
        // equal. As a result, request code 0 does not make them share one PendingIntent, and
        // FLAG_UPDATE_CURRENT only replaces extras for the same tag.
        Intent open = new Intent(this, MainActivity.class)
                .setAction("org.syteria.app.OPEN_NOTIFICATION")
                .setData(Uri.parse("temple-local://notification/" + Uri.encode(tag)))
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        open.putExtra("target", PushState.route(d.get("url")));
        open.putExtra("account", account); open.putExtra("binding", binding);
        open.putExtra("tag", tag);
        PendingIntent intent = PendingIntent.getActivity(this, 0, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent answer = null, decline = null;
        // Answer and decline buttons are added only for an id of exactly 32 lowercase hex
        // characters; other call ids get a plain "Open call" action instead. expires was already
        // parsed successfully above, so parsing it again here cannot fail.
        if (call && id.matches("[a-f0-9]{32}")) {
            long incomingExpires = Long.parseLong(d.get("expires"));
            Intent accept = new Intent(this, MainActivity.class)
                .setAction("org.syteria.app.ANSWER_CALL").setData(Uri.parse("temple-local://answer/" + Uri.encode(tag)))
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            CallActions.extras(accept, account, binding, id, incomingExpires, tag, PushState.route(d.get("url")));
            answer = PendingIntent.getActivity(this, 0, accept,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Intent reject = new Intent(this, CallActionReceiver.class).setAction("org.syteria.app.DECLINE_CALL")
                .setData(Uri.parse("temple-local://decline/" + Uri.encode(tag)));
            CallActions.extras(reject, account, binding, id, incomingExpires, tag, PushState.route(d.get("url")));
            decline = PendingIntent.getBroadcast(this, 0, reject,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        // Lock-screen version: it carries a generic title and no preview text, but keeps the tap
        // action and, for calls, the answer and decline buttons.
        NotificationCompat.Builder publicVersion = new NotificationCompat.Builder(this, channel)
            .setSmallIcon(R.drawable.ic_temple_notification)
            .setContentTitle("Temple of the Jedi").setContentText(call ? "Incoming call" : fallbackBody)
            .setContentIntent(intent).setAutoCancel(true);
        if (answer != null) CallActions.addButtons(publicVersion, answer, decline);
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, channel)
            .setSmallIcon(R.drawable.ic_temple_notification)
            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
            .setContentTitle(shownTitle).setContentText(shownBody)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(shownBody))
            .setContentIntent(intent).setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE).setPublicVersion(publicVersion.build())
            .setOnlyAlertOnce(true)
            .setTimeoutAfter(Math.min(remaining, call ? 60000 : 86400000L));
        if (call) {
            b.setCategory(NotificationCompat.CATEGORY_CALL).setPriority(NotificationCompat.PRIORITY_HIGH);
            if (answer != null) CallActions.addButtons(b, answer, decline);
            else b.addAction(R.drawable.ic_temple_notification, "Open call", intent);
        } else b.setCategory(message ? NotificationCompat.CATEGORY_MESSAGE : NotificationCompat.CATEGORY_EVENT);
        Notification notification = b.build();
        // Insistent makes the call sound repeat until the user responds or the notification is
        // removed.
        if (call) notification.flags |= Notification.FLAG_INSISTENT;
        // A SecurityException from notify is swallowed, and the notification is then simply not
        // shown.
        try { synchronized(PushState.class) {
            if (PushState.matches(this, account, binding)) {
                getSystemService(NotificationManager.class).notify(tag, 1, notification);
                Log.i("TempleMobile", "Native notification posted");
            }
        } } catch (SecurityException ignored) { }
    }
}
