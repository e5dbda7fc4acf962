package com.cydevia.lagusetiaband;

import android.content.Context;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * This app's player streams its tracks, or plays their assets or downloaded copies.
     */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
