package com.cydevia.lagusetiaband;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * SKELETON: plays the playlist's tracks. To be written.
 */
public class AudioService extends Service {
    public enum State {Preparing, Stopped, Playing, Paused}

    public int retryCount;

    public static void onPlaylistLoaded(Playlist playlist) {
    }

    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    public State getState() { return State.Stopped; }
    public Playlist getPlaylist() { return null; }
    public void setPlaylist(Playlist playlist) { }
    public void setAutoPlay(boolean autoPlay) { }
    public int getPosition() { return -1; }
    public int getDuration() { return -1; }
    public boolean isPlaying() { return false; }
    public boolean isPrepared() { return false; }
    public boolean isPaused() { return false; }
    public boolean isStopped() { return true; }
    public boolean isStreaming() { return false; }
    public String getNowPlayingText() { return ""; }
    public AudioItem getCurrentItem() { return null; }
    public void seekTo(int position) { }
    public void setRepeatMode(Playlist.RepeatMode mode) { }
    public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
    public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
    public String getPlayAction() { return "com.cydevia.lagusetiaband.audio.action.PLAY"; }
    public String getPauseAction() { return "com.cydevia.lagusetiaband.audio.action.PAUSE"; }
    public String getStopAction() { return "com.cydevia.lagusetiaband.audio.action.STOP"; }
    public String getPreviousAction() { return "com.cydevia.lagusetiaband.audio.action.PREVIOUS"; }
    public String getNextAction() { return "com.cydevia.lagusetiaband.audio.action.NEXT"; }
}
