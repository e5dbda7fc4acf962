/*
 * Stand-in for the rating-prompt library's preference store (android_rate_pref_file), which is
 * not served here.
 */
package a.a.a;

import android.content.Context;
import android.content.SharedPreferences;

public final class e {
    private static final String FILE = "android_rate_pref_file";

    private e() {
    }

    /** An editor of the library's preferences. */
    public static SharedPreferences.Editor a(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit();
    }

    /** The number of launches counted so far. */
    public static int c(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getInt("android_rate_launch_times", 0);
    }
}
