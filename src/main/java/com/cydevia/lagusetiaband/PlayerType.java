package com.cydevia.lagusetiaband;

/**
 * How the audio player gets its tracks.
 */
public enum PlayerType {
    STREAM
}
