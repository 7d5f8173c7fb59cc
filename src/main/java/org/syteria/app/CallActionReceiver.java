package org.syteria.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Declining a ringing call cancels its notification, so the phone stops ringing. */
public class CallActionReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        if ("org.syteria.app.DECLINE_CALL".equals(i.getAction()))
            c.getSystemService(NotificationManager.class).cancel(i.getStringExtra("tag"), 1);
    }
}
