/*
 * Stand-in for the push notification client, which is not served here. It receives nothing; it
 * keeps the user's choice to receive notifications, as the client would, in its own preferences.
 */
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;

public final class OneSignal {
    private static SharedPreferences prefs;

    private OneSignal() {
    }

    public static void init(Context context) {
        prefs = context.getSharedPreferences("OneSignal", Context.MODE_PRIVATE);
    }

    public static void setSubscription(boolean subscribed) {
        if (prefs != null) {
            prefs.edit().putBoolean("subscribed", subscribed).apply();
        }
    }
}
