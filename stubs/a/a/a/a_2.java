/*
 * Stand-in for the rating-prompt library, which is not served here: its settings object under the
 * names that AndromoApplication calls. It keeps the settings; nothing in the app shows the prompt.
 */
package a.a.a;

import android.content.Context;

public final class a_2 {
    /** The application context that the library's preferences are read and written with. */
    public final Context a_5;
    /** Minimum number of launches before the prompt. */
    public int c;
    /** Launches between prompts. */
    public int d;
    /** Days between the install and the prompt. */
    public int e_3;
    /** The prompt's texts. */
    public final Texts b_3 = new Texts();

    private a_2(Context context) {
        a_5 = context.getApplicationContext();
    }

    /** The settings of the prompt for the given application. */
    public static a_2 a(Context context) {
        return new a_2(context);
    }

    public static final class Texts {
        /** The string id of the prompt's message. */
        public int g_3;
    }
}
