package com.cydevia.lagusetiaband;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

final class AppConfig {
    private AppConfig() {
    }

    /**
     * Stores the defaults of the app's settings, so that they read the same before the settings
     * screen is first opened.
     */
    static void init(Context context) {
        PreferenceManager.setDefaultValues(context, R.xml.one_signal_preferences, false);
    }
}
