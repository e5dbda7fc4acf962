/*
 * Gates event logging: track passes an event to the held FirebaseAnalytics instance only between
 * start and stop, and only once that instance has been set.
 */
package com.cydevia.lagusetiaband;

import android.content.Context;
import android.os.Bundle;

/**
 * Records the app's events in the analytics client while it runs.
 */
final class AnalyticsTracker {
    private static volatile boolean running;

    private AnalyticsTracker() {
    }

    static void start(Context context) {
        // A null context leaves logging off.
        running = context != null;
    }

    static void stop() {
        running = false;
    }

    static void track(String name, Bundle params) {
        if (running && FirebaseAnalyticsHolder.firebaseAnalytics != null) {
            FirebaseAnalyticsHolder.firebaseAnalytics.logEvent(name, params);
        }
    }
}
