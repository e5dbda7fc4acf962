package com.cydevia.lagusetiaband;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with the player's modes, its current track and its shuffle order.
 * A playlist comes from the screen's resource arrays (Builder), from a saved JSON file
 * (PlaylistFile), or from arrays whose playlist-file entries are expanded (PlaylistExpander).
 */
public class Playlist {
    private static final String TAG = "Playlist";

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum UpdateMode {AUTOMATIC}

    /**
     * MANUAL is a user's next or previous; AUTOMATIC is the move at a track's end, which honours
     * repeat-one and stops at the end of the list when repeat is off.
     */
    public enum AdvanceMode {MANUAL, AUTOMATIC}

    public String id;
    public String title;
    public String path;
    /**
     * The asset folder that the tracks' asset names are relative to. It is the playlist's path.
     */
    public String folder;
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public int seekPosition;
    public int currentIndex = -1;
    public long timestamp;
    public List<AudioItem> items;
    public ArrayList<Integer> shuffleOrder;
    public AudioService.State playerState = AudioService.State.Stopped;

    Playlist() {
    }

    /**
     * The playlist that a PlaylistFile has read.
     */
    Playlist(PlaylistFile file, Context context, byte unused) {
        Playlist loaded = file.playlist;
        id = loaded.id;
        title = loaded.title;
        path = loaded.path;
        folder = loaded.folder;
        updateMode = loaded.updateMode;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        seekPosition = loaded.seekPosition;
        currentIndex = loaded.currentIndex;
        timestamp = loaded.timestamp;
        items = loaded.items;
        shuffleOrder = loaded.shuffleOrder;
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /**
     * Returns null for an index outside the list.
     */
    public AudioItem get(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = get(index);
        return item != null ? item.uri : null;
    }

    public AudioItem getCurrent() {
        return get(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list leaves the current track as it is.
     */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * Playlists are the same when they have the same id, whatever their contents.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && EqualsUtil.areEqual(id, other.id);
    }

    /**
     * Makes a new random order of all tracks. The current track comes first, so that each of the
     * others plays once after it.
     */
    public void shuffle() {
        shuffleOrder = new ArrayList<>(size());
        for (int i = 0; i < size(); i++) {
            if (i != currentIndex) shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
        if (isValidIndex(currentIndex)) shuffleOrder.add(0, currentIndex);
    }

    private int orderPosition() {
        if (shuffleMode != ShuffleMode.SHUFFLE) return currentIndex;
        if (shuffleOrder == null || shuffleOrder.size() != size()) shuffle();
        return shuffleOrder.indexOf(currentIndex);
    }

    private int trackAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(position) : position;
    }

    /**
     * Moves to the next track in play order. Returns false, leaving the current track, when the
     * list is empty or an automatic advance reaches the end with repeat off.
     */
    public boolean next(AdvanceMode mode) {
        int n = size();
        if (n == 0) return false;
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int position = orderPosition() + 1;
        if (position >= n) {
            if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF) return false;
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order, from the first to the last.
     */
    public boolean previous() {
        int n = size();
        if (n == 0) return false;
        int position = orderPosition() - 1;
        currentIndex = trackAt(position < 0 ? n - 1 : position);
        return true;
    }

    /**
     * True when an entry of the screen's track list is itself a playlist file to expand.
     */
    public static boolean isExpandable(Context context) {
        Resources r = context.getResources();
        String[] files = r.getStringArray(R.array.Audio496048_track_files);
        String[] types = r.getStringArray(R.array.Audio496048_track_types);
        for (int i = 0; i < files.length && i < types.length; i++) {
            if (!AudioItem.Type.valueOf(types[i]).isLiveStream() && isPlaylistFile(files[i])) {
                return true;
            }
        }
        return false;
    }

    static boolean isPlaylistFile(String uri) {
        String s = uri.toLowerCase();
        int end = s.indexOf('?');
        if (end >= 0) s = s.substring(0, end);
        return s.endsWith(".m3u") || s.endsWith(".pls");
    }

    /**
     * A hook for checks while debugging; release builds check nothing.
     */
    static void debugCheck() {
    }

    /**
     * Builds a playlist from items the caller has made.
     */
    public static class Builder {
        public enum State {BUILDING, CANCELLED, DONE}

        private final Context context;
        public String path;
        public String id;
        public List<AudioItem> items;
        public long timestamp;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public volatile State state = State.BUILDING;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The playlist takes the building screen's title.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            if (context instanceof Activity) playlist.title = String.valueOf(((Activity) context).getTitle());
            playlist.path = path;
            playlist.folder = path;
            playlist.items = items;
            playlist.timestamp = timestamp;
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
            return playlist;
        }
    }

    /**
     * A playlist saved as JSON in the app's files.
     */
    public static class PlaylistFile {
        public enum LoadState {PENDING, RUNNING, CANCELLED, FAILED, DONE}

        public volatile LoadState state = LoadState.PENDING;
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException, an unreadable one
         * IOException. A cancel while reading leaves the state CANCELLED and nothing read.
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) return;
            state = LoadState.RUNNING;
            File file = context.getFileStreamPath(filename);
            if (!file.exists()) {
                state = LoadState.FAILED;
                throw new FileNotFoundException(file.getPath());
            }
            String text;
            try {
                text = readAll(new FileInputStream(file));
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            if (isCancelled()) return;
            try {
                playlist = fromJson(new JSONObject(text));
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException("Unreadable playlist " + filename, e);
            }
            timestamp = playlist.timestamp;
            if (!isCancelled()) state = LoadState.DONE;
        }

        /**
         * Writes the playlist, replacing the file only once the whole of it is written.
         */
        public void save(Context context, String filename) throws IOException {
            File file = context.getFileStreamPath(filename);
            File temp = new File(file.getPath() + ".tmp");
            try {
                Writer writer = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8");
                try {
                    writer.write(toJson(playlist).toString());
                } finally {
                    writer.close();
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
            if (!temp.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject o = new JSONObject();
            o.put("id", p.id);
            o.put("title", p.title);
            o.put("path", p.path);
            o.put("updateMode", p.updateMode.name());
            o.put("shuffleMode", p.shuffleMode.name());
            o.put("repeatMode", p.repeatMode.name());
            o.put("seekPosition", p.seekPosition);
            o.put("currentIndex", p.currentIndex);
            o.put("timestamp", p.timestamp);
            JSONArray items = new JSONArray();
            for (int i = 0; i < p.size(); i++) {
                AudioItem item = p.items.get(i);
                JSONObject j = new JSONObject();
                j.put("uri", item.uri);
                j.put("title", item.title);
                j.put("description", item.description);
                j.put("type", item.type.name());
                items.put(j);
            }
            o.put("items", items);
            if (p.shuffleOrder != null) o.put("shuffleOrder", new JSONArray(p.shuffleOrder));
            return o;
        }

        private static Playlist fromJson(JSONObject o) throws JSONException {
            Playlist p = new Playlist();
            p.id = o.optString("id", null);
            p.title = o.optString("title", null);
            p.path = o.optString("path", null);
            p.folder = p.path;
            p.updateMode = UpdateMode.valueOf(o.getString("updateMode"));
            p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
            p.seekPosition = o.optInt("seekPosition");
            p.currentIndex = o.optInt("currentIndex", -1);
            p.timestamp = o.getLong("timestamp");
            JSONArray items = o.getJSONArray("items");
            p.items = new ArrayList<>(items.length());
            for (int i = 0; i < items.length(); i++) {
                JSONObject j = items.getJSONObject(i);
                AudioItem.Builder b = new AudioItem.Builder();
                b.uri = j.getString("uri");
                b.title = j.optString("title", null);
                b.description = j.optString("description", null);
                b.type = AudioItem.Type.valueOf(j.getString("type"));
                p.items.add(b.build());
            }
            JSONArray order = o.optJSONArray("shuffleOrder");
            if (order != null) {
                p.shuffleOrder = new ArrayList<>(order.length());
                for (int i = 0; i < order.length(); i++) p.shuffleOrder.add(order.getInt(i));
            }
            return p;
        }
    }

    static String readAll(InputStream in) throws IOException {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line).append('\n');
            return sb.toString();
        } finally {
            in.close();
        }
    }

    /**
     * Builds a playlist from the screen's arrays, replacing each entry that is an M3U or PLS
     * playlist file, in the assets or on the web, by the tracks that it lists.
     */
    public static class PlaylistExpander {
        public enum ExpandState {PENDING, RUNNING, CANCELLED, DONE}

        private final String id;
        private final String name;
        public int currentIndex = -1;
        public ShuffleMode shuffle = ShuffleMode.SEQUENTIAL;
        public int seekPosition;
        public RepeatMode repeat = RepeatMode.OFF;
        /**
         * The asset folder of the playlist being expanded.
         */
        public String path;
        public volatile ExpandState state = ExpandState.PENDING;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * Adds one track an entry, or the tracks of an entry that is a playlist file. A playlist
         * file that cannot be read adds nothing.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (isCancelled()) return this;
            state = ExpandState.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.Builder b = new AudioItem.Builder();
                b.uri = files[i];
                b.title = titles[i];
                b.description = descriptions[i];
                b.type = AudioItem.Type.valueOf(types[i]);
                AudioItem entry = b.build();
                if (entry.type.isLiveStream() || !isPlaylistFile(entry.uri)) {
                    items.add(entry);
                    continue;
                }
                try {
                    items.addAll(readPlaylistFile(entry));
                } catch (IOException e) {
                    Log.w(TAG, "Unable to read playlist " + entry.uri, e);
                }
            }
            return this;
        }

        private List<AudioItem> readPlaylistFile(AudioItem entry) throws IOException {
            String text;
            if (entry.isWebLink()) {
                HttpURLConnection connection = (HttpURLConnection) new URL(entry.uri).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                try {
                    text = readAll(connection.getInputStream());
                } finally {
                    connection.disconnect();
                }
            } else {
                String asset = path != null && path.length() > 0 ? path + "/" + entry.uri : entry.uri;
                text = readAll(AndromoApplication.getAppContext().getAssets().open(asset));
            }
            List<String[]> listed = entry.uri.toLowerCase().contains(".pls") ? parsePls(text) : parseM3u(text);
            List<AudioItem> tracks = new ArrayList<>(listed.size());
            for (String[] fileAndTitle : listed) {
                AudioItem.Builder b = new AudioItem.Builder();
                b.uri = resolve(entry, fileAndTitle[0]);
                b.title = fileAndTitle[1] != null ? fileAndTitle[1] : fileAndTitle[0].substring(fileAndTitle[0].lastIndexOf('/') + 1);
                b.description = entry.description;
                b.type = b.uri.contains("://") ? AudioItem.Type.URL : AudioItem.Type.ASSET;
                tracks.add(b.build());
            }
            return tracks;
        }

        /**
         * A listed file is taken as it is when it is a URL; otherwise it is relative to the
         * playlist file.
         */
        private static String resolve(AudioItem entry, String file) throws IOException {
            if (file.contains("://")) return file;
            if (entry.isWebLink()) return new URL(new URL(entry.uri), file).toString();
            int slash = entry.uri.lastIndexOf('/');
            return slash >= 0 ? entry.uri.substring(0, slash + 1) + file : file;
        }

        /**
         * Each line that is not blank and not a comment is a file; an #EXTINF line before it
         * gives its title after the comma.
         */
        static List<String[]> parseM3u(String text) {
            List<String[]> listed = new ArrayList<>();
            String title = null;
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    listed.add(new String[]{line, title});
                    title = null;
                }
            }
            return listed;
        }

        /**
         * FileN lines give the files in the order of N; TitleN their titles.
         */
        static List<String[]> parsePls(String text) {
            List<String[]> listed = new ArrayList<>();
            java.util.Map<Integer, String[]> byNumber = new java.util.TreeMap<>();
            for (String line : text.split("\r?\n")) {
                int eq = line.indexOf('=');
                if (eq < 0) continue;
                String key = line.substring(0, eq).trim().toLowerCase();
                String value = line.substring(eq + 1).trim();
                boolean isFile = key.startsWith("file");
                if (!isFile && !key.startsWith("title")) continue;
                try {
                    int n = Integer.parseInt(key.substring(isFile ? 4 : 5));
                    String[] entry = byNumber.get(n);
                    if (entry == null) byNumber.put(n, entry = new String[2]);
                    entry[isFile ? 0 : 1] = value;
                } catch (NumberFormatException e) {
                    // Not a numbered entry.
                }
            }
            for (String[] entry : byNumber.values()) {
                if (entry[0] != null) listed.add(entry);
            }
            return listed;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = name;
            playlist.path = path;
            playlist.folder = path;
            playlist.items = new ArrayList<>(items);
            playlist.currentIndex = currentIndex;
            playlist.shuffleMode = shuffle;
            playlist.repeatMode = repeat;
            playlist.seekPosition = seekPosition;
            playlist.timestamp = System.currentTimeMillis();
            if (!playlist.isValidIndex(currentIndex)) playlist.currentIndex = -1;
            if (shuffle == ShuffleMode.SHUFFLE) playlist.shuffle();
            if (!isCancelled()) state = ExpandState.DONE;
            return playlist;
        }
    }
}
