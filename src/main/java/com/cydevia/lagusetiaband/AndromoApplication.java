/*
 * Sets up process-wide state when the app starts, before any screen is shown. It installs
 * multidex, keeps the application context and resources in static fields, and initialises
 * AppConfig. It then configures a rating prompt, records the first-launch date and a launch count
 * in the private "android_rate_pref_file" preferences, and finally initialises AppServices.
 * setAnalyticsEnabled relies on the static context, so it only works fully after onCreate has run.
 */
package com.cydevia.lagusetiaband;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.multidex.MultiDex;
import android.support.v7.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Date;

/**
 * The Application object
 */
public class AndromoApplication extends AirBopApplication {

    private static Context appContext;
    private static Resources resources;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so classes in secondary dex files can be loaded
        // by the time onCreate and AppConfig run.
        MultiDex.install(this);
    }

    /**
     * Application's onCreate handler
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // These statics stay null until onCreate runs, so getAppContext returns null before then.
        resources = getResources();
        appContext = getApplicationContext();

        AppConfig.init(this);

        int minimumUse = 1, rateIntervalDays = 7, rateIntervalUses = 0;
        // The configuration object is obtained for this application and changed in place; its
        // prompt text becomes the rate popup string resource.
        a.a.a.a_2 rateConfig = a.a.a.a_2.a(this);
        rateConfig.e_3 = rateIntervalDays;
        rateConfig.d = rateIntervalUses;
        rateConfig.c = minimumUse;
        rateConfig.b_3.g_3 = R.string.rate_popup_text;

        // Record the install date on the first launch
        if (rateConfig.a_5.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).getLong("android_rate_install_date", 0L) == 0L) {
            SharedPreferences.Editor installEditor = a.a.a.e.a(rateConfig.a_5);
            installEditor.putLong("android_rate_install_date", new Date().getTime());
            installEditor.apply();
        }

        // Count this launch
        Context rateContext = rateConfig.a_5;
        // Adds one to the value returned by a.a.a.e.c and writes it back, so each process start
        // raises the stored launch count by one.
        int launchTimes = a.a.a.e.c(rateConfig.a_5) + 1;
        SharedPreferences.Editor launchEditor = a.a.a.e.a(rateContext);
        launchEditor.putInt("android_rate_launch_times", launchTimes);
        launchEditor.apply();

        AppServices.init(this);
    }

    /**
     * A true argument starts the tracker and stores a FirebaseAnalytics instance in the holder,
     * but does not write true back to "enable_analytics_fa".
     */
    static void setAnalyticsEnabled(boolean enable) {
        // A false argument stops analytics and stores that choice
        if (!enable) {
            AnalyticsTracker.stop();
            // If onCreate has not run yet, the tracker is still stopped but the choice is not
            // saved.
            if (appContext != null) {
                SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(appContext);
                if (config != null) {
                    SharedPreferences.Editor spe = config.edit();
                    spe.putBoolean("enable_analytics_fa", false);
                    spe.apply();
                }
            }
        } else {
            AnalyticsTracker.start(appContext);
            FirebaseAnalyticsHolder.firebaseAnalytics = FirebaseAnalytics.getInstance(appContext);
        }
    }

    public static Context getAppContext() {
        return appContext;
    }
}
