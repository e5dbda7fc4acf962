package com.cydevia.lagusetiaband;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer: an asset from the playlist's folder, the
 * downloaded copy when the screen's cache holds one, or else the track's URL. The screen both
 * starts it, with the actions below, and binds it; what it does is told in local broadcasts.
 * At a track's end it goes on by the playlist's repeat and shuffle modes.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener {
    public enum State {Preparing, Stopped, Playing, Paused}

    private static final String TAG = "AudioService";
    private static final String PACKAGE_PREFIX = "com.cydevia.lagusetiaband.";
    private static final String ACTION_PLAY = PACKAGE_PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PACKAGE_PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PACKAGE_PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PACKAGE_PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PACKAGE_PREFIX + "audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = PACKAGE_PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE_PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PACKAGE_PREFIX + "extra.STATE";
    private static final String EXTRA_SEEK_POSITION = PACKAGE_PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE_PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PACKAGE_PREFIX + "extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = PACKAGE_PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PACKAGE_PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE_PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PACKAGE_PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

    /** The screen's cache, whose downloaded copies are played instead of the network. */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /** How many times a track that fails is tried again before the service gives up. */
    private static final int MAX_RETRIES = 3;

    /** The running service, for the playlist manager's calls; set while it is created. */
    private static volatile AudioService instance;

    /**
     * How many times the current track has been tried again after an error. The screen resets it
     * when it hands over a playlist; a new track starts it again at 0.
     */
    public int retryCount;

    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private State state = State.Stopped;
    private boolean prepared;
    private boolean streaming;
    private Playlist playlist;
    /** The track that is loaded in the player, and its index in the playlist. */
    private AudioItem currentItem;
    private int currentIndex = -1;
    /**
     * Set by a play request for a playlist that the service does not hold yet: the track of
     * pendingPlaylistId at pendingTrack plays once that playlist arrives.
     */
    private boolean autoPlay;
    private String pendingPlaylistId;
    private int pendingTrack = -1;

    /**
     * Hands a playlist that the manager has loaded to the running service. Called on the
     * manager's worker thread, so the work is posted to the main thread.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.receivePlaylist(playlist);
                }
            });
        }
    }

    /**
     * Like onPlaylistLoaded, for a playlist that the manager has expanded.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        handler.removeCallbacksAndMessages(null);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Not our playlist: it is loaded first, and receivePlaylist plays the track.
                pendingPlaylistId = playlistId;
                pendingTrack = index;
                autoPlay = true;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        Log.w(TAG, "Unable to load playlist " + playlistId, e);
                    }
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                retryCount = 0;
                startTrack();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
                retryCount = 0;
                startTrack();
            }
        }
        // The START action only keeps the service running.
        return START_NOT_STICKY;
    }

    /**
     * Takes the playlist only while a play request waits for it; otherwise the screen hands it
     * over, with the track that plays carried into it.
     */
    private void receivePlaylist(Playlist loaded) {
        if (autoPlay && loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            setPlaylist(loaded);
            autoPlay = false;
            pendingPlaylistId = null;
            play(pendingTrack);
        }
    }

    /**
     * Plays the track at index, or for -1 the current track, else the first in play order. The
     * track that is loaded already goes on: resumed when paused, left alone when playing.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        boolean picked = index >= 0;
        if (index < 0) {
            index = playlist.getCurrentIndex();
        }
        if (playlist.isValidIndex(index)) {
            if (player != null && index == currentIndex && AudioItem.isSameTrack(currentItem, playlist.get(index))) {
                if (state == State.Paused) {
                    player.start();
                    setState(State.Playing);
                }
                return;
            }
            playlist.setCurrentIndex(index);
            // A picked track that starts leads a new shuffle order.
            if (picked && playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        } else if (!playlist.next(Playlist.AdvanceMode.MANUAL)) {
            return;
        }
        retryCount = 0;
        startTrack();
    }

    /**
     * Loads the playlist's current track into a new player and prepares it; onPrepared starts it.
     */
    private void startTrack() {
        releasePlayer();
        currentIndex = playlist.getCurrentIndex();
        currentItem = playlist.getCurrent();
        if (currentItem == null) {
            setState(State.Stopped);
            return;
        }
        setState(State.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, currentIndex));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            String uri = currentItem.uri;
            AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILENAME);
            String cachedPath = map != null && map.isCached(uri) ? map.getFilePath(uri) : null;
            if (cachedPath != null && new File(cachedPath).exists()) {
                streaming = false;
                player.setDataSource(cachedPath);
            } else if (currentItem.isAsset()) {
                streaming = false;
                String folder = playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + uri : uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                streaming = true;
                player.setDataSource(uri);
            }
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            Log.w(TAG, "Unable to play " + currentItem.uri, e);
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
            sendPosition();
        }
    }

    private void stop() {
        releasePlayer();
        if (state != State.Stopped) {
            setState(State.Stopped);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()));
    }

    private void sendPosition() {
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) {
            return;
        }
        prepared = true;
        player.start();
        setState(State.Playing);
    }

    /**
     * Goes on to the next track by the playlist's modes, or stops at the end of the list.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) {
            return;
        }
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            retryCount = 0;
            startTrack();
        } else {
            stop();
        }
    }

    /**
     * Tries the track again while retries are left; then tells the error and stops.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (mediaPlayer != player) {
            return true;
        }
        releasePlayer();
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            startTrack();
        } else {
            String message = getString(R.string.error_playing_track, getNowPlayingText());
            // Stopped first: the screen blanks the title on Stopped, then shows the message.
            setState(State.Stopped);
            broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
        }
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        if (mediaPlayer == player) {
            sendPosition();
        }
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the playlist to play from; what plays goes on. Its player state follows the service.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    /**
     * False cancels a track waiting for its playlist to load.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** The position in the track in milliseconds, -1 when nothing is prepared. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The length of the track in milliseconds, -1 when nothing is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** True while the track comes from the network, not from an asset or a downloaded copy. */
    public boolean isStreaming() {
        return streaming && player != null;
    }

    /** The current track's title, its URI when it has none, "" without a current track. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
