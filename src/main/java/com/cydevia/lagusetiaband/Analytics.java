package com.cydevia.lagusetiaband;

import android.os.Bundle;

final class Analytics {
    private Analytics() {
    }

    /**
     * Records what the user did: a category such as "Audio", an action such as "Play", and a
     * label such as the screen.
     */
    static void logEvent(String category, String action, String label) {
        Bundle params = new Bundle();
        params.putString("category", category);
        params.putString("action", action);
        params.putString("label", label);
        AnalyticsTracker.track(category.toLowerCase() + "_event", params);
    }
}
