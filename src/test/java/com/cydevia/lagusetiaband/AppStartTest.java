/*
 * Starts the app through AppLauncher and checks three things: what a start leaves in the rating
 * preferences, and how the settings screen, opened from the options menu, switches analytics
 * logging and the push subscription. startProcessAgain imitates a second process by creating
 * another AndromoApplication on the first one's base context, so it reads and writes the same
 * preference files. The settings tests find a preference row by its exact title text with a
 * recursive view search, then click the row view that sits directly under the RecyclerView.
 * Analytics events are counted as log lines under the "FirebaseAnalytics" tag, always relative to
 * a baseline.
 */
package com.cydevia.lagusetiaband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The app's start (rating bookkeeping, analytics, push) and its settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** A new process: a new Application on the same device storage, as the device starts it. */
    private static void startProcessAgain(AppLauncher app) {
        AndromoApplication again = new AndromoApplication();
        // attachBaseContext is protected on ContextWrapper, so it is called by reflection; handing
        // over the running app's base context is what makes the new instance see the same
        // SharedPreferences files.
        ReflectionHelpers.callInstanceMethod(android.content.ContextWrapper.class, again, "attachBaseContext",
                ClassParameter.from(Context.class, app.app.getBaseContext()));
        // onCreate runs the app's start work once more, which the tests read as a second launch.
        again.onCreate();
    }

    @Test
    public void eachStartCountsALaunchAfterStoringTheInstallDate() {
        AppLauncher app = AppLauncher.start();
        SharedPreferences rate = app.app.getSharedPreferences("android_rate_pref_file", 0);
        // 0 is the default for a missing key, so any other value shows the first start stored a
        // date.
        long installed = rate.getLong("android_rate_install_date", 0);
        assertNotEquals(0, installed);
        assertEquals(1, rate.getInt("android_rate_launch_times", 0));

        // The second start raises the launch count from 1 to 2 but leaves the install date as the
        // first start wrote it.
        startProcessAgain(app);
        assertEquals(2, rate.getInt("android_rate_launch_times", 0));
        assertEquals(installed, rate.getLong("android_rate_install_date", 0));
    }

    private static Activity openSettings(AppLauncher app) {
        // Fails unless the options menu reports the settings item as handled.
        assertTrue(shadowOf(app.activity).clickMenuItem(R.id.action_settings));
        Activity settings = app.openStartedScreen();
        assertTrue(settings instanceof SettingsActivity);
        return settings;
    }

    /** Taps the preference row whose title is the given text. */
    private static void tapPreference(Activity settings, String title) {
        View view = findText(settings.getWindow().getDecorView(), title);
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        view.performClick();
    }

    /**
     * Depth-first search in child order that returns the first TextView whose text equals the
     * given string exactly, or null when none matches.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static int analyticsEvents() {
        // Counts every log line with that tag so far, so callers compare against an earlier count
        // rather than an absolute number.
        return ShadowLog.getLogsForTag("FirebaseAnalytics").size();
    }

    @Test
    public void settingsOpenFromTheMenuAndTurnAnalyticsOffAndOn() {
        AppLauncher app = AppLauncher.start();
        Activity settings = openSettings(app);
        // texts() reads app.activity, so it is pointed at the settings screen first.
        app.activity = settings;
        assertTrue(app.texts().toString(), app.texts().containsAll(java.util.Arrays.asList("Notifications", "Analytics")));

        // Taken as a baseline because the start itself may already have logged events.
        int before = analyticsEvents();
        Analytics.logEvent("Audio", "Play", "Audio496048");
        assertEquals(before + 1, analyticsEvents());

        // The first tap turns analytics off, so the next event adds nothing and the count stays at
        // before + 1.
        tapPreference(settings, "Analytics");
        Analytics.logEvent("Audio", "Play", "Audio496048");
        assertEquals(before + 1, analyticsEvents());
        // The new process reads the stored switch, so logging stays off.
        startProcessAgain(app);
        Analytics.logEvent("Audio", "Play", "Audio496048");
        assertEquals("analytics stays off at the next start", before + 1, analyticsEvents());

        // The second tap turns logging back on, and one more event takes the count to before + 2.
        tapPreference(settings, "Analytics");
        Analytics.logEvent("Audio", "Play", "Audio496048");
        assertEquals(before + 2, analyticsEvents());
    }

    @Test
    public void theNotificationsSettingReachesThePushClient() {
        AppLauncher app = AppLauncher.start();
        Activity settings = openSettings(app);
        // The push client's own preference file; each tap must flip its "subscribed" flag, with
        // defaults picked so that a missing key fails each assertion.
        SharedPreferences push = app.app.getSharedPreferences("OneSignal", 0);
        assertTrue(push.getBoolean("subscribed", false));
        tapPreference(settings, "Notifications");
        assertFalse(push.getBoolean("subscribed", true));
        tapPreference(settings, "Notifications");
        assertTrue(push.getBoolean("subscribed", false));
    }
}
