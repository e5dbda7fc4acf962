package com.cydevia.lagusetiaband;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * The preference fragment for the preferences screen
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * Set up the preferences
     */
    @Override
    public final void a() {
        // The preference XML is loaded before NotificationPreferences.setup runs on this fragment.
        a(R.xml.one_signal_preferences);
        NotificationPreferences.setup(this);
    }
}
