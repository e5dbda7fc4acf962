package com.cydevia.lagusetiaband;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * The preference fragment for the preferences screen
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * Set up the preferences
     */
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The preference XML is loaded before NotificationPreferences.setup runs on this fragment.
        addPreferencesFromResource(R.xml.one_signal_preferences);
        NotificationPreferences.setup(this);
    }
}
