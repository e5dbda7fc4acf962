/*
 * Callback handed an Mp3Info holding a file's artist, album and year.
 */
package com.cydevia.lagusetiaband;

public interface Mp3InfoCallback {
    void onInfoLoaded(Mp3Info info);
}
