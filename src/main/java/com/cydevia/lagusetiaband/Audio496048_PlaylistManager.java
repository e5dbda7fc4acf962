package com.cydevia.lagusetiaband;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio496048_PlaylistManager extends IntentService {
    /**
     * Action, broadcast and preferences names carry the Audio496048 part, so receivers must match
     * these strings exactly. getPrefix() exposes the same base.
     */
    private static final String PREFIX = "com.cydevia.lagusetiaband.Audio496048" + ".";
    // Intent extras use the package name without the Audio496048 part
    private static final String PACKAGE_PREFIX = "com.cydevia.lagusetiaband.";
    private static final String ACTION_LOAD = PREFIX + "PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "PlaylistManager.action" +
            ".EXPAND";
    private static final String ACTION_SAVE = PREFIX + "PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "PlaylistManager.action" +
            ".CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "PlaylistManager" +
            ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "PlaylistManager" +
            ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "PlaylistManager" +
            ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "PlaylistManager" +
            ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFIX + "PlaylistManager" +
            ".broadcast.ERROR";

    private static final String EXTRA_FILENAME = PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE_PREFIX + "PlaylistManager.extra" +
            ".PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_PREFIX + "PlaylistManager.extra" +
            ".MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = PACKAGE_PREFIX + "PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra" +
            ".TITLES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra" +
            ".FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_PREFIX + "PlaylistManager" +
            ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra" +
            ".TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_PREFIX + "PlaylistManager" +
            ".extra.SAVE_AFTER_EXPANDING";

    // Maximum file age put into load intents; 0 means the age is not checked
    private static final long MAXAGE_DEFAULT = 0;

    /**
     * This preferences file is shared between setStatus() and the static readStatus().
     */
    private static final String SHARED_PREFERENCES_NAME = PREFIX + "PlaylistManager";
    private static final String SHARED_STATUS = "STATUS";

    // Playlist shared with the rest of the app
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistFile fileLoader;
    private LocalBroadcastManager broadcastManager;

    public Audio496048_PlaylistManager() {
        super("Audio496048_PlaylistManager");
    }

    /**
     *
     * @param context context to create the intent with
     * @param filename playlist to load
     * @return the Intent
     */
    static Intent createLoadIntent(Context context, String filename){
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio496048_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, MAXAGE_DEFAULT);

        return intent;
    }

    /**
     * Loads the playlist from the given file, unless the file is older than
     * maxAgeMillisecs (when that limit is positive).
     *
     * @return the playlist that was loaded, otherwise null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs){
        Playlist playlist = null;

        // A new loader is created for each load and kept in the field, so onStartCommand and
        // onDestroy can cancel it.
        fileLoader = new Playlist.PlaylistFile();
        if (fileLoader != null){
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // add to its age.
                long now = System.currentTimeMillis();
                fileLoader.load(this, filename);

                // On cancel, null is returned without a new status, so the status stays LOADING.
                // The caller checks for cancellation itself. A failure is a loading error.
                if (fileLoader.isCancelled()) return playlist;

                if (fileLoader.state == Playlist.PlaylistFile.LoadState.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                // Check age of file: current time - file timestamp (milliseconds)
                long fileAge = now - fileLoader.timestamp;

                // Only respect the file age if limiting it (i.e. limit is positive)
                if (maxAgeMillisecs > 0L) {
                    // A negative age means the file timestamp is later than now, and it is treated
                    // as stale like an old file. For example, with a limit of 86400000 and an age
                    // of 90000000, the status becomes STALE and null is returned.
                    if ((fileAge < 0L) || (fileAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                }

                playlist = new Playlist(fileLoader, this, (byte) 0);

                // Mark playlist as loaded, but not yet expanded
                setStatus(PlaylistStatus.FRESH);

                // Hand the playlist to the audio service
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } // if fileLoader != null
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(SHARED_STATUS)) {
                // valueOf throws IllegalArgumentException if the stored string is not a
                // PlaylistStatus name. A missing key leaves UNKNOWN.
                status = PlaylistStatus.valueOf(prefs.getString(SHARED_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getPrefix() {
        return PREFIX + "PlaylistManager.";
    }

    /**
     * Sets the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    /**
     * Saves the playlist to the given file and broadcasts the result.
     * @param playlist playlist to save
     * @param filename file to save to
     */
    private void savePlaylist (Playlist playlist, String filename){
        // An empty or null filename, or no playlist, gives ERROR_SAVING without touching any file.
        if ((playlist == null) || (filename == null)
                || "".equals(filename)){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null );
            return;
        }
        // This overwrites the SAVING already set by the SAVE action, and can move the status from
        // EXPANDED to SAVING when saving after an expand.
        setStatus(PlaylistStatus.SAVING);
        fileLoader = new Playlist.PlaylistFile(playlist);

        if (fileLoader == null){
            return;
        }
        try {
            fileLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            broadcastSaved(filename);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    } // savePlaylist()

    /**
     * Every change is also written to shared preferences, so the static readStatus(),
     * isExpanding() and similar checks can see it from other components.
     */
    private void setStatus(PlaylistStatus newStatus){
        status = newStatus;
        storeStatus(SHARED_STATUS, newStatus);
    } // setStatus()

    private void broadcastSaved(String filename){
        Intent playlistSavedIntent = new Intent();

        playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistSavedIntent);
    } // broadcastSaved()

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the status is stored before the next step on
                // the worker thread runs.
                editor.commit();
            }
        }
    } // storeStatus()

    private void broadcastError(String filename, String playlistId){
        Intent errorIntent = new Intent();

        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reports the status at the moment of sending, which the caller set just before.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        // Null values are left out, so receivers must treat the filename and playlist id extras as
        // optional.
        if (filename != null){
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null){
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Return the current playlist.
     *
     * @return null if no playlist has been loaded, otherwise the current playlist
     */
    static Playlist getCurrentPlaylist(){ return currentPlaylist; }

    /**
     * Check what the status of the {@link Audio496048_PlaylistManager} IntentService is.
     *
     * @return true if a playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper context){
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Check what the status of the {@link Audio496048_PlaylistManager} IntentService is.
     *
     * @return true if a playlist is being loaded or expanded
     */
    static boolean isLoadingOrExpanding(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status ==
                PlaylistStatus.EXPANDING));
    }

        /**
         * Check what the status of the {@link Audio496048_PlaylistManager} IntentService is.
         *
         * @return true if a playlist is being saved or expanded
         */
    static boolean isSavingOrExpanding(ContextWrapper context){
            PlaylistStatus status = readStatus(context);
            return ((status == PlaylistStatus.SAVING) || (status ==
                    PlaylistStatus.EXPANDING));
        }

    @Override
    public void onCreate(){
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy(){
        // Cancel a running file operation unless the playlist is being saved
        if (status != PlaylistStatus.SAVING) {
            if (fileLoader != null) {
                if ((fileLoader.state == Playlist.PlaylistFile.LoadState.PENDING) || (fileLoader.state ==
                        Playlist.PlaylistFile.LoadState.RUNNING)) {
                    fileLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
            }
        }
        // Abort expansion
        if (expander != null){
            if ((expander.state == Playlist.PlaylistExpander.ExpandState.PENDING) ||
                    (expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)){
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Entry point of the {@link Audio496048_PlaylistManager} IntentService.
     *
     * @param intent Intent to invoke the playlist manager with
     */
    @Override
    protected void onHandleIntent(Intent intent){
        String action;
        Playlist playlist = null;
        String playlistId;

        if (intent == null) return;
        action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);

            // A missing or empty filename is reported as a loading error, with no filename extra.
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation wins even when a playlist was loaded. In that case AudioService has
                // already been handed it, but currentPlaylist is not replaced and no LOADED
                // broadcast is sent.
                if (cancelled || (fileLoader != null && fileLoader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    // Broadcast success!
                    Intent playlistLoadedIntent = new Intent();

                    playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // currentPlaylist is set before the broadcast, so receivers that call
                    // getCurrentPlaylist() see the new playlist.
                    setCurrentPlaylist(playlist);

                    playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(playlistLoadedIntent);

                } else {
                    Intent playlistNotLoadedIntent = new Intent();

                    // Not an exception. Some playlist may not exist, or be stale.
                    playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // This carries the status loadPlaylist left behind, such as NOT_FOUND, STALE
                    // or ERROR_LOADING.
                    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                } // playlist == null
            } // filename valid

        } else if (ACTION_EXPAND.equals(action)){
            setStatus(PlaylistStatus.EXPANDING);

            // EXPAND works on the static playlist from an earlier LOAD or setCurrentPlaylist()
            // call. If there is none, it ends in ERROR_EXPANDING.
            playlist = currentPlaylist;

            if (playlist != null){
                playlistId = playlist.id;

                // All four array ids must be set. 0 is not a valid resource id, and getStringArray
                // throws Resources.NotFoundException for it.
                int titlesResId = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
                int filesResId = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing filename is null and still passes the empty check. savePlaylist then
                // rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = intent.getBooleanExtra
                        (EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename);
                Playlist expandedPlaylist = null;

                // The cancelled flag may already be set by a CANCEL that arrived while this intent
                // was waiting in the queue.
                if (cancelled){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else if (playlist != null){
                    Resources r = getResources();
                    if (r != null){
                        // Create new expander to work with
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist
                                .title);
                        if (expander != null) {
                            String[] playlistTitles = r.getStringArray(titlesResId);
                            String[] playlistFiles = r.getStringArray(filesResId);
                            String[] playlistDescriptions = r.getStringArray(descriptionsResId);
                            String[] playlistTypes = r.getStringArray(trackTypesResId);

                            // Retain original metadata
                            expander.currentIndex = playlist.currentIndex;
                            expander.shuffle = playlist.shuffleMode;
                            expander.seekPosition = playlist.seekPosition;
                            expander.repeat = playlist.repeatMode;
                            expander.path = playlist.path;

                            // Expand intent playlist
                            expandedPlaylist = expander
                                    .addTracks(playlistFiles, playlistTitles, playlistDescriptions
                                            , playlistTypes)
                                    .build();
                        }
                    }
                }
                // A cancelled expander takes precedence over a built playlist.
                if (((expander != null) && expander.isCancelled())
                        ) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {

                    // Mark playlist as expanded
                    setStatus(PlaylistStatus.EXPANDED);
                    // Notify the audio service
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // Broadcast result
                    if (expandedPlaylist != null) {
                        Intent playlistExpandedIntent = new Intent();

                        playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The expanded playlist replaces the current one before the broadcast.
                        setCurrentPlaylist(expandedPlaylist);

                        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(playlistExpandedIntent);
                    }

                    // Save the expanded playlist on request
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }

                } else if (!cancelled) {
                    // A cancel found at the start is already reported above.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } // expandedPlaylist == null
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        // SAVE action
        } else if (ACTION_SAVE.equals(action)){
            // If there is no current playlist, savePlaylist changes this to ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(currentPlaylist, filename);

        } else if (ACTION_CANCEL.equals(action)){
            // Cancellation is handled in onStartCommand()
        }
    } // onHandleIntent()

    /**
     * Handles the cancel action as soon as it arrives, before queued intents are processed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startID){
        // IntentService runs onHandleIntent one intent at a time on a worker thread, so a CANCEL
        // queued there would only run after the current work. Handling it here on the main thread
        // lets it reach the loader or expander that is running now.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // The flag is never reset in this class, so it stays set for the rest of this
                // service instance's life.
                cancelled = true;
                if (fileLoader != null)
                    // Cancel the running file operation
                    fileLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf() leads to onDestroy, which cancels again any loader or expander that
                // is still pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still queued to the worker thread, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startID);
    } //onStartCommand()

}
