package com.mivorio.disney.song;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the Playlist it is handed. Started with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions
 * and bound through ServiceBinder.
 */
public class AudioService extends Service
{
    public enum State { Preparing, Playing, Paused, Stopped }

    static final String ACTION_START = "com.mivorio.disney.song.audio.action.START";
    static final String ACTION_PLAY = "com.mivorio.disney.song.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.mivorio.disney.song.audio.action.PAUSE";
    static final String ACTION_STOP = "com.mivorio.disney.song.audio.action.STOP";
    static final String ACTION_NEXT = "com.mivorio.disney.song.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.mivorio.disney.song.audio.action.PREVIOUS";

    private Playlist playlist;
    int retryCount;
    private boolean resumePending;
    private State state = State.Stopped;

    static void onPlaylistLoaded(Playlist loaded)
    {
    }

    static void onPlaylistExpanded(Playlist original)
    {
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        return START_NOT_STICKY;
    }

    Playlist getPlaylist() { return playlist; }
    void setPlaylist(Playlist playlist) { this.playlist = playlist; }
    void setResumePending(boolean pending) { resumePending = pending; }
    State getState() { return state; }
    String getNowPlayingText() { return ""; }
    AudioItem getCurrentItem() { return playlist != null ? playlist.getCurrentItem() : null; }
    int getCurrentPosition() { return -1; }
    int getDuration() { return -1; }
    void seekTo(int millis) { }
    boolean isPrepared() { return false; }
    boolean isPlaying() { return state == State.Playing; }
    boolean isPaused() { return state == State.Paused; }
    boolean isStopped() { return state == State.Stopped; }
    boolean isStreaming() { return false; }
    Playlist.RepeatMode getRepeatMode() { return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF; }
    void setRepeatMode(Playlist.RepeatMode mode) { if (playlist != null) playlist.repeatMode = mode; }
    Playlist.ShuffleMode getShuffleMode() { return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL; }
    String getPlayAction() { return ACTION_PLAY; }
    String getPauseAction() { return ACTION_PAUSE; }
    String getStopAction() { return ACTION_STOP; }
    String getNextAction() { return ACTION_NEXT; }
    String getPreviousAction() { return ACTION_PREVIOUS; }
}
