package com.cydevia.lagusetiaband;

/**
 * SKELETON: the map of downloaded tracks. To be written.
 */
public class AudioCacheMap {
    public interface DeleteResultListener {
        void onDeleteResult(String fromUri, String toPath, boolean deleted);
    }

    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    public StatusListener statusListener;
    public DeleteResultListener deleteListener;

    public AudioCacheMap(int capacity, DeleteResultListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean isCached(String uri) { return false; }
    public boolean isActive(String uri) { return false; }
    public CacheItem getItem(String uri) { return CacheItem.empty(); }
    public CacheItem.Status getStatus(String uri) { return CacheItem.Status.NONE; }
    public void setStatus(String uri, CacheItem.Status status) { }
    public void setSize(String uri, int size) { }
    public void setSizeAndStatus(String uri, int size, CacheItem.Status status) { }
    public void setPinned(String uri, boolean pinned) { }
    public void setPath(String uri, String path) { }
    public String allocatePath(String uri) { return ""; }
    public String getFilePath(String uri) { return ""; }
    public String getFileName(String uri) { return ""; }
    public String getDirectory() { return ""; }
    public void mergeFrom(AudioCacheMap other) { }
}
