package org.syteria.app;

import android.app.PendingIntent;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

/** The extras and buttons of a ringing call's Answer and Decline actions. */
class CallActions {
    static void extras(Intent i, String account, String binding, String id, long expires, String tag, String target) {
        i.putExtra("account", account).putExtra("binding", binding).putExtra("id", id)
            .putExtra("expires", expires).putExtra("tag", tag).putExtra("target", target);
    }

    static void addButtons(NotificationCompat.Builder b, PendingIntent answer, PendingIntent decline) {
        b.addAction(R.drawable.ic_temple_notification, "Decline", decline)
            .addAction(R.drawable.ic_temple_notification, "Answer", answer);
    }
}
