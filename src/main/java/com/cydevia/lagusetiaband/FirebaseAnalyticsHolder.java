package com.cydevia.lagusetiaband;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The analytics client while analytics runs.
 */
final class FirebaseAnalyticsHolder {
    static FirebaseAnalytics firebaseAnalytics;

    private FirebaseAnalyticsHolder() {
    }
}
