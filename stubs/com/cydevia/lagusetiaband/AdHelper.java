/*
 * Stand-in for the ads helper: no ad service is part of this build, so no ad is loaded and the
 * screen's ad layout stays empty.
 */
package com.cydevia.lagusetiaband;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdHelper {
    private AdHelper() {
    }

    static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    static void onActivityRestart() {
    }
}
