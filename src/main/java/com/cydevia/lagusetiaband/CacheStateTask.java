package com.cydevia.lagusetiaband;

/**
 * What keeps the state of the download cache; the screen holds the one it is waiting on.
 */
public interface CacheStateTask {
}
