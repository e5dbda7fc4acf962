package com.cydevia.lagusetiaband;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The tracks that the download cache knows, by URI, in least-recently-used order. Past its
 * capacity the oldest entry that is not downloaded (pinned) is dropped and its file deleted. The
 * files live in getDirectory(); an entry keeps only its file's name. The screen, the cache service
 * and the saver's, loader's and updater's worker threads all use a map, so each method holds its
 * lock; listeners are called after it is let go.
 */
public class AudioCacheMap {
    public interface DeleteResultListener {
        void onDeleteResult(String fromUri, String toPath, boolean deleted);
    }

    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    public volatile StatusListener statusListener;
    public volatile DeleteResultListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteResultListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * True when the track is downloaded and kept, with a file name.
     */
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded && item.fileName != null && item.fileName.length() > 0;
    }

    public synchronized boolean isActive(String uri) {
        return items.get(uri) != null;
    }

    /**
     * A copy of the entry, or CacheItem.empty() for a URI the map does not know.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? copy(item) : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    public void setStatus(String uri, CacheItem.Status status) {
        CacheItem.Status old;
        synchronized (this) {
            CacheItem item = entry(uri);
            old = item.status;
            item.status = status;
        }
        changed(uri, old, status);
    }

    public void setSize(String uri, int size) {
        synchronized (this) {
            entry(uri).size = size;
        }
        changed(uri, null, null);
    }

    public void setSizeAndStatus(String uri, int size, CacheItem.Status status) {
        CacheItem.Status old;
        synchronized (this) {
            CacheItem item = entry(uri);
            old = item.status;
            item.size = size;
            item.status = status;
        }
        changed(uri, old, status);
    }

    /**
     * A pinned entry is a downloaded one: it is never dropped to make room.
     */
    public void setPinned(String uri, boolean pinned) {
        synchronized (this) {
            entry(uri).downloaded = pinned;
        }
        changed(uri, null, null);
    }

    /**
     * Keeps the name of the file at path, which lies in getDirectory().
     */
    public void setPath(String uri, String path) {
        synchronized (this) {
            entry(uri).fileName = path != null ? new File(path).getName() : null;
        }
        changed(uri, null, null);
    }

    /**
     * A path in getDirectory() named after the URI's last segment that no file and no other entry
     * holds yet: "song.mp3", else "song-1.mp3", "song-2.mp3" and so on. A track that has a file
     * name keeps it.
     */
    public synchronized String allocatePath(String uri) {
        String own = getFileName(uri);
        if (own.length() > 0) {
            return new File(getDirectory(), own).getPath();
        }
        String name = uri != null ? Uri.parse(uri).getLastPathSegment() : null;
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File directory = new File(getDirectory());
        File file = new File(directory, name);
        for (int n = 1; file.exists() || isFileNameTaken(file.getName(), uri); n++) {
            file = new File(directory, base + "-" + n + extension);
        }
        return file.getPath();
    }

    public synchronized String getFilePath(String uri) {
        String fileName = getFileName(uri);
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    public synchronized String getFileName(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.fileName != null ? item.fileName : "";
    }

    /**
     * The folder "audio" in the app's external files, or "" while there is none.
     */
    public String getDirectory() {
        Context context = AndromoApplication.getAppContext();
        File files = context != null ? context.getExternalFilesDir(null) : null;
        return files != null ? new File(files, "audio").getPath() : "";
    }

    /**
     * Adds the other map's entries that this map lacks.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        synchronized (other) {
            entries = new LinkedHashMap<>();
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                entries.put(entry.getKey(), copy(entry.getValue()));
            }
        }
        addAbsent(entries);
    }

    /**
     * Writes the entries as JSON, oldest first. A download under way is written as QUEUED, since
     * it will have to start again.
     */
    synchronized void write(File file) throws IOException {
        try {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                CacheItem.Status status = item.status == CacheItem.Status.DOWNLOADING ? CacheItem.Status.QUEUED : item.status;
                array.put(new JSONObject().put("uri", entry.getKey()).put("downloaded", item.downloaded)
                        .put("fileName", item.fileName).put("size", item.size).put("status", status.name()));
            }
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(new JSONObject().put("items", array).toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Adds the entries of a file that write made which this map lacks.
     */
    void read(File file) throws IOException {
        String text = Playlist.readAll(new FileInputStream(file));
        Map<String, CacheItem> entries = new LinkedHashMap<>();
        try {
            JSONArray array = new JSONObject(text).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.downloaded = object.optBoolean("downloaded");
                item.fileName = object.optString("fileName", null);
                item.size = object.optInt("size");
                item.status = CacheItem.Status.valueOf(object.optString("status", "NONE"));
                entries.put(object.getString("uri"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        addAbsent(entries);
    }

    private void addAbsent(Map<String, CacheItem> entries) {
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
        changed(null, null, null);
    }

    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private boolean isFileNameTaken(String fileName, String uri) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (fileName.equals(entry.getValue().fileName) && !EqualsUtil.areEqual(entry.getKey(), uri)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the oldest unpinned entries past the capacity, deletes their files and tells the
     * delete listener; then tells the status listener when the status changed.
     */
    private void changed(String uri, CacheItem.Status old, CacheItem.Status status) {
        List<String[]> dropped = new ArrayList<>();
        synchronized (this) {
            Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
            while (items.size() > capacity && iterator.hasNext()) {
                Map.Entry<String, CacheItem> entry = iterator.next();
                if (!entry.getValue().downloaded) {
                    String fileName = entry.getValue().fileName;
                    if (fileName != null && fileName.length() > 0) {
                        dropped.add(new String[]{entry.getKey(), new File(getDirectory(), fileName).getPath()});
                    }
                    iterator.remove();
                }
            }
        }
        for (String[] drop : dropped) {
            File file = new File(drop[1]);
            DeleteResultListener listener = deleteListener;
            if (file.exists()) {
                boolean deleted = file.delete();
                if (listener != null) {
                    listener.onDeleteResult(drop[0], drop[1], deleted);
                }
            }
        }
        StatusListener listener = statusListener;
        if (status != old && listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.downloaded = item.downloaded;
        copy.fileName = item.fileName;
        copy.size = item.size;
        copy.status = item.status;
        return copy;
    }
}
