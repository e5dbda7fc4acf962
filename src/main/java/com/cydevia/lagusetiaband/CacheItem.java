package com.cydevia.lagusetiaband;

/**
 * What the download cache knows of one track: its file, its size and whether it is downloaded.
 */
public class CacheItem {

    /**
     * One status for the track's download and for its play: NONE and READY mean nothing is
     * downloading; PLAYING, STREAMING, PAUSED and STOPPED follow the player.
     */
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    /**
     * True while the downloaded file is kept: a pinned item is never evicted.
     */
    public boolean downloaded;
    public String fileName;
    public int size;
    public Status status = Status.NONE;

    public static CacheItem empty() {
        return EMPTY;
    }
}
