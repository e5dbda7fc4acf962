package com.cydevia.lagusetiaband;

import android.content.Context;

final class DefaultTitles {
    private DefaultTitles() {
    }

    /**
     * The string id of the title used when a track has none: the app's name.
     */
    static int getDefaultTitleId(Context context) {
        return R.string.app_name;
    }

    static String getDefaultTitle(Context context, int titleId) {
        return context.getString(titleId);
    }
}
