/*
 * Shows the settings screen: the layout's toolbar becomes the action bar, and a preferences
 * fragment fills the settings container.
 */
package com.cydevia.lagusetiaband;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/**
 * Hosts the preferences screen, opened from the Settings entry of the options menu.
 */
public class SettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Only on a fresh start, since after recreation the fragment manager restores the fragment
        // itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, new AndromoPreferencesFragment())
                    .commit();
        }
    }
}
