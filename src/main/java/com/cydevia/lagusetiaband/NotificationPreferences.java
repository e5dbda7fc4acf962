/*
 * Static helper that is never instantiated; setup must run after the fragment's preferences exist,
 * since a key missing from the screen makes findPreference return null and that setting is skipped
 * without error.
 */
package com.cydevia.lagusetiaband;

import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.onesignal.OneSignal;

final class NotificationPreferences {
    private NotificationPreferences() {
    }

    /**
     * Passes changes of the notifications and analytics settings on to the push client and to
     * analytics.
     */
    static void setup(PreferenceFragmentCompat fragment) {
        Preference notifications = fragment.findPreference(AppServices.PREF_NOTIFICATIONS);
        if (notifications != null) {
            notifications.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The new value is cast to Boolean, so this key must belong to a two-state
                    // preference such as a switch or checkbox; any other value type would throw
                    // here.
                    OneSignal.setSubscription((Boolean) newValue);
                    // Returning true lets the preference keep and store the new value; false would
                    // reject the change.
                    return true;
                }
            });
        }
        Preference analytics = fragment.findPreference(AppServices.PREF_ANALYTICS);
        if (analytics != null) {
            analytics.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The same cast rule holds here, and returning true again stores the value.
                    AndromoApplication.setAnalyticsEnabled((Boolean) newValue);
                    return true;
                }
            });
        }
    }
}
