package com.cydevia.lagusetiaband;

/**
 * Told on the main thread when a track's tags have been read; null when they could not be.
 */
public interface LoadFinishedListener {
    void onPostExecute(AudioItem info);
}
