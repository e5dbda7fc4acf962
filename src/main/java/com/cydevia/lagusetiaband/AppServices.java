/*
 * Starts the app's analytics and push services from the default shared preferences, where both
 * settings count as on until a value is stored.
 */
package com.cydevia.lagusetiaband;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.onesignal.OneSignal;

final class AppServices {
    static final String PREF_ANALYTICS = "enable_analytics_fa";
    static final String PREF_NOTIFICATIONS = "enable_notifications";

    private AppServices() {
    }

    /**
     * Starts analytics unless the user turned it off, and push notifications with the user's
     * choice.
     */
    static void init(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // When this preference is off, neither the tracker nor the held instance is set here.
        if (prefs.getBoolean(PREF_ANALYTICS, true)) {
            AnalyticsTracker.start(context);
            FirebaseAnalyticsHolder.firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        }
        OneSignal.init(context);
        // Push delivery follows the notifications preference, which defaults to subscribed.
        OneSignal.setSubscription(prefs.getBoolean(PREF_NOTIFICATIONS, true));
    }
}
