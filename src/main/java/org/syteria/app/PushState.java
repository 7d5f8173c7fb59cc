package org.syteria.app;

import android.content.Context;
import android.content.SharedPreferences;

/** This device's push binding, as the Temple site set it, and the push token state. */
class PushState {
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("temple_push", Context.MODE_PRIVATE);
    }

    static synchronized boolean matches(Context c, String account, String binding) {
        SharedPreferences p = prefs(c);
        return p.getBoolean("enabled", false) && p.getString("account", "").equals(account)
            && p.getString("binding", "").equals(binding);
    }

    static synchronized void bind(Context c, String account, String binding, boolean enabled) {
        prefs(c).edit().putString("account", account).putString("binding", binding)
            .putBoolean("enabled", enabled).commit();
    }

    /** Keeps a site-relative path; any other url, or none, becomes the site's root. */
    static String route(String url) {
        return url != null && url.startsWith("/") && !url.startsWith("//") ? url : "/";
    }
}
