/*
 * Owns at most one MediaPlayer at a time and drives it through Preparing, Playing, Paused and
 * Stopped for the Playlist it is handed. Start commands pick a track or move through the list.
 * startTrack always builds a fresh player whose prepareAsync leads to onPrepared, and completion
 * and errors then advance, retry or stop. setState mirrors each state into the playlist and
 * broadcasts it, and the static running reference lets the playlist manager copy that state into
 * lists it hands on. A playlist must be set through the binder before PLAY does anything.
 */
package com.mivorio.disney.song;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the Playlist it is handed with a MediaPlayer. Started with the PLAY, PAUSE, STOP, NEXT and
 * PREVIOUS actions and bound through ServiceBinder. Each state change and each new now-playing
 * text goes out as a local broadcast, the way Audio370489.AudioServiceReceiver reads them.
 */
public class AudioService extends Service
    implements MediaPlayer.OnPreparedListener,
               MediaPlayer.OnCompletionListener,
               MediaPlayer.OnErrorListener,
               MediaPlayer.OnSeekCompleteListener
{
    public enum State { Preparing, Playing, Paused, Stopped }

    static final String ACTION_START = "com.mivorio.disney.song.audio.action.START";
    static final String ACTION_PLAY = "com.mivorio.disney.song.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.mivorio.disney.song.audio.action.PAUSE";
    static final String ACTION_STOP = "com.mivorio.disney.song.audio.action.STOP";
    static final String ACTION_NEXT = "com.mivorio.disney.song.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.mivorio.disney.song.audio.action.PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = "com.mivorio.disney.song.extra.TRACK_INDEX";
    private static final String EXTRA_STATE = "com.mivorio.disney.song.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.disney.song.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.disney.song.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.disney.song.extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.disney.song.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.disney.song.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.disney.song.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.disney.song.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.disney.song.broadcast.ERROR";

    /**
     * A player error prepares the same track again this many times before it goes out as ERROR.
     * The callers reset retryCount whenever they hand over a list or act on a track.
     */
    private static final int RETRY_LIMIT = 3;

    /**
     * The running service, for the playlist manager's notices.
     */
    private static volatile AudioService running;

    /**
     * Set only through setPlaylist; while it is null, PLAY, NEXT and PREVIOUS do nothing.
     */
    private Playlist playlist;
    /**
     * onError retries while this is below RETRY_LIMIT: the first three errors on a track each
     * prepare it again, and the fourth reports failure.
     */
    int retryCount;
    /**
     * Set by a pause, so that a PLAY of the same track resumes it. The callers clear it to start
     * the track over.
     */
    private boolean resumePending;
    private State state = State.Stopped;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next release; while it is false the position, duration
     * and seek methods return -1 or do nothing.
     */
    private boolean prepared;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private LocalBroadcastManager broadcaster;

    static void onPlaylistLoaded(Playlist loaded)
    {
        takeState(loaded);
    }

    static void onPlaylistExpanded(Playlist original)
    {
        takeState(original);
    }

    /**
     * A list the playlist manager hands on holds the state it was saved or built with, not the
     * player's. It takes the state of the service if the service plays that list, else Stopped.
     */
    private static void takeState(Playlist list)
    {
        AudioService service = running;
        // For example, a list loaded while the service has that same list paused comes out Paused;
        // any other list comes out Stopped.
        list.state = service != null && list.isSameAs(service.playlist) ? service.state : State.Stopped;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // The most recently created instance wins; onDestroy clears running only if it still
        // points here.
        running = this;
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        if (running == this)
            running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent, or an action not tested below, does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action))
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        else if (ACTION_PAUSE.equals(action))
            pause();
        else if (ACTION_STOP.equals(action))
            stop();
        else if (ACTION_NEXT.equals(action))
            skip(playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL));
        else if (ACTION_PREVIOUS.equals(action))
            skip(playlist != null && playlist.previous());
        return START_NOT_STICKY;
    }

    /**
     * An index that is not in the list plays the list's current track, or the first.
     */
    private void play(int index)
    {
        if (playlist == null || playlist.size() == 0)
            return;
        // Example: index -1 on a list whose current index is 4 plays track 4; if the current index
        // is also invalid, track 0 plays.
        if (!playlist.isValidIndex(index))
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        // Resuming keeps the player and its position, and needs all three conditions, so a PLAY of
        // another index while paused starts that track from the beginning.
        if (resumePending && state == State.Paused && playlist.isCurrentIndex(index))
        {
            resumePending = false;
            player.start();
            setState(State.Playing);
            return;
        }
        playlist.setCurrentIndex(index);
        startTrack();
    }

    private void pause()
    {
        // A pause while Preparing or Stopped is ignored.
        if (state != State.Playing)
            return;
        player.pause();
        resumePending = true;
        setState(State.Paused);
    }

    private void stop()
    {
        // The player is released before the state changes, so a listener that asks for the
        // position from then on gets -1.
        releasePlayer();
        resumePending = false;
        setState(State.Stopped);
        setNowPlayingText("");
        // stopSelf ends the started service; while a client is still bound, the service runs until
        // it is unbound.
        stopSelf();
    }

    /**
     * After a next or previous a stopped service only moves to the track; otherwise it plays it.
     */
    private void skip(boolean moved)
    {
        if (!moved)
            return;
        // A stopped service has no player, so it only records the new current item and announces
        // the track change.
        if (state == State.Stopped)
        {
            currentItem = playlist.getCurrentItem();
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        }
        else
            startTrack();
    }

    /**
     * Prepares the list's current track: an asset from the playlist's folder, anything else from
     * its URL. onPrepared starts it.
     */
    private void startTrack()
    {
        // Any previous player is released first, so no more than one MediaPlayer exists at a time.
        releasePlayer();
        // Cleared so that a later PLAY starts this track rather than resuming it, unless pause
        // sets the flag again.
        resumePending = false;
        currentItem = playlist.getCurrentItem();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try
        {
            if (currentItem.isAsset())
            {
                String path = currentItem.url;
                // Example: folder "music" with url "a.mp3" opens the asset "music/a.mp3"; a null
                // or empty folder opens "a.mp3" from the asset root.
                if (playlist.folder != null && playlist.folder.length() > 0)
                    path = playlist.folder + "/" + path;
                try (AssetFileDescriptor afd = getAssets().openFd(path))
                {
                    // The AssetFileDescriptor overload exists only from API 24; older releases
                    // pass the descriptor with its offset and length. The player does not need the
                    // descriptor once setDataSource returns, so try-with-resources closes it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        player.setDataSource(afd);
                    else
                        player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            }
            else
                player.setDataSource(currentItem.url);
        }
        catch (IOException e)
        {
            // A data source failure fails at once with no retry, unlike a player error, which goes
            // through onError.
            fail();
            return;
        }
        // The now-playing text and the track change go out before Preparing, so a listener already
        // knows the new track when the state changes.
        setNowPlayingText(formatNowPlaying(currentItem));
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setState(State.Preparing);
        // prepareAsync returns at once; onPrepared or onError follows on the thread that created
        // the player.
        player.prepareAsync();
    }

    /**
     * Stops, then reports the track that could not be played.
     */
    private void fail()
    {
        // The message is built before stop clears the now-playing text, and it names currentItem,
        // which stop leaves as it is.
        String message = getString(R.string.unable_to_play, formatNowPlaying(currentItem));
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // prepared is set before start, so position and duration queries work as soon as Playing
        // goes out.
        prepared = true;
        mp.start();
        setState(State.Playing);
    }

    /**
     * At a track's end the list's repeat and shuffle modes choose the next one, or stop.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED))
            startTrack();
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        if (retryCount < RETRY_LIMIT)
        {
            retryCount++;
            startTrack();
        }
        else
            fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp)
    {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, getCurrentPosition());
        broadcast(intent);
    }

    /**
     * The title, then any artist, album and year in parentheses, as the screen shows a track; an
     * untitled track shows its URL.
     */
    private static String formatNowPlaying(AudioItem item)
    {
        // Example: title "Song", artist "A", no album and year "1999" give "Song (A, 1999)"; empty
        // parts are skipped, and commas go only between known parts.
        if (item.title == null || item.title.length() == 0)
            return item.url;
        String known = "";
        for (String part : new String[]{item.artist, item.album, item.year})
        {
            if (part != null && part.length() > 0)
                known += (known.length() > 0 ? ", " : "") + part;
        }
        return known.length() > 0 ? item.title + " (" + known + ")" : item.title;
    }

    private void setState(State newState)
    {
        state = newState;
        // The playlist's own state field follows the service, so anyone holding the list,
        // takeState included, sees the player's state.
        if (playlist != null)
            playlist.state = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        broadcast(intent);
    }

    private void setNowPlayingText(String text)
    {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }

    private void broadcast(Intent intent)
    {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    Playlist getPlaylist()
    {
        return playlist;
    }

    void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    void setResumePending(boolean pending)
    {
        resumePending = pending;
    }

    State getState()
    {
        return state;
    }

    String getNowPlayingText()
    {
        return nowPlayingText;
    }

    AudioItem getCurrentItem()
    {
        return currentItem;
    }

    int getCurrentPosition()
    {
        // -1 means there is no prepared player, for example while Preparing or Stopped.
        return prepared ? player.getCurrentPosition() : -1;
    }

    int getDuration()
    {
        return prepared ? player.getDuration() : -1;
    }

    void seekTo(int millis)
    {
        // A seek before onPrepared is dropped, not deferred.
        if (prepared)
            player.seekTo(millis);
    }

    boolean isPrepared()
    {
        return prepared;
    }

    boolean isPlaying()
    {
        return state == State.Playing;
    }

    boolean isPaused()
    {
        return state == State.Paused;
    }

    boolean isStopped()
    {
        return state == State.Stopped;
    }

    boolean isStreaming()
    {
        // True from the moment a remote track starts preparing until the player is released,
        // whether or not it is playing.
        return player != null && currentItem != null && currentItem.isRemote();
    }

    Playlist.RepeatMode getRepeatMode()
    {
        // Without a playlist these report OFF and SEQUENTIAL, and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode)
    {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    String getPlayAction()
    {
        return ACTION_PLAY;
    }

    String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    String getStopAction()
    {
        return ACTION_STOP;
    }

    String getNextAction()
    {
        return ACTION_NEXT;
    }

    String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }
}
