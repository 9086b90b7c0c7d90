/*
 * Runs a music player screen that lists one playlist of audio tracks and controls playback through
 * a bound AudioService, caching through a bound AudioCacheService, and playlist loading, expanding
 * and saving through Audio370489_PlaylistManager, which is started as a service. onCreate fetches,
 * loads or builds the playlist. onStart binds both services and registers three local broadcast
 * receivers, and onStop saves, cancels, unbinds and unregisters in turn. Results come back as
 * local broadcasts: AudioServiceReceiver drives the seek bar, time labels, title and play/pause
 * buttons, and PlaylistManagerReceiver swaps in a loaded or expanded list and hands it to the
 * service. When the cache service connects, CacheSyncTask reconciles cache entries with files on
 * storage, while the menus add ringtone, share, download and track-info actions.
 */
package com.mivorio.disney.song;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Music player.
 */
public class Audio370489 extends MivorioActivity
	implements View.OnClickListener,
           TrackListAdapter.TrackClickListener,
           TrackListAdapter.TrackContextListener
{
	/**
	 * Position of this class's full name in the activity_000_classes array, found once in
	 * onCreate. It stays -1 when no entry matches, and it is passed to ActivityTitles.getTitle for
	 * the share-text fallback.
	 */
	int activityIndex = -1;

	/**
	 * Created with the activity, so it posts to the main thread. Metadata task callbacks use it to
	 * show dialogs on that thread.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Set in onCreate and never replaced; several receivers call recyclerView.getAdapter() on it
	 * without a null check.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Its first completely visible row is saved as "listIndex" by savePlaybackState and scrolled
	 * back to by refreshList.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * The list shown on this screen. It is replaced by a loaded or expanded list from the manager,
	 * or by the service's own instance in onServiceConnected when both are the same list. isSameAs
	 * against the service's list decides whether the controls reflect playback.
	 */
	private Playlist playlist;

	/**
	 * Registered and unregistered receivers are all local to the app process; obtained once in
	 * onCreate.
	 */
	private LocalBroadcastManager broadcastManager;
    
    /**
     * The four views below are looked up lazily by their setters; onStop nulls seekBar and
     * titleView so the next use finds them again in the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Comparisons
     * against R.string.no_track use it to decide whether a new title may overwrite the one shown,
     * and it is saved in the instance state.
     */
    private String statusText;
    
    /**
     * Exactly one of these two buttons is visible at a time, as set by updatePlayPauseButtons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Filled from the binder in onServiceConnected and cleared in onDestroy. It is null before the
     * first connection, so nearly every caller checks it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    
    /**
     * Filled from the binder in cacheConnection. Menu actions call it directly when it is set and
     * otherwise fall back to intents sent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set from bindService's return value in onStart and again on connection; onStop unbinds only
     * while it is true.
     */
    private boolean cacheBound;
    private CacheServiceApi pendingLoader;

	private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background reconciliation started after the cache service connects; onStop cancels it and
     * drops the reference.
     */
    private CacheSyncTask syncTask;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private StreamType streamType = StreamType.STREAM;

    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before any connection arrives. onStop unbinds when
     * either flag is set, so a bind that has not connected yet is still released.
     */
    private boolean bindRequested = false;

    /**
     * Root view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * These menu flags start true. The first four gate context-menu entries and their handling in
     * onContextItemSelected; showShareButton decides whether the toolbar share item is shown or
     * removed.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareButton = true;
    private static boolean defaultEnabled = true;

    /**
     * True while the track info dialog should be filled. OK or cancel clears it, and it is saved
     * so a recreated activity can refill the dialog in onPrepareDialog.
     */
    boolean showingTrackInfo;

    /**
     * Scroll offset of the info dialog's description. It is saved in onSaveInstanceState and
     * restored through a posted scrollTo after the text is set.
     */
    int trackInfoScrollY;
    /**
     * The info fields below are filled by showTrackInfo or showItemTrackInfo before showDialog,
     * read by onPrepareDialog, and saved across recreation. An empty or null field hides its
     * section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched. It is set by the context menu before
     * DIALOG_GETTING_TRACK_INFO, read by onPrepareDialog to choose a metadata task, and cleared
     * when the task finishes or is cancelled. It is saved as a Parcelable.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata task. stopTrackInfoRefresh, the progress dialog's cancel listener and
     * onDestroy all cancel it and clear it.
     */
    TrackInfoLoader infoTask;
    /**
     * URL of the last live stream whose metadata load reported failure. It is volatile because the
     * task callback writes it, and isNewTrackInfo uses it to avoid loading the same failing stream
     * again.
     */
    volatile String lastBadHtml;

    /**
     * From Playlist.isExpandable. When true, the playlist is loaded from or saved to the JSON
     * file, and onRestart may reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * Decides in onCreateOptionsMenu whether the Refresh action stays in the menu.
     */
    private boolean needRefresh;
    /**
     * The Refresh menu item, present only while needRefresh holds; its action view shows the
     * spinner.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * show it once refreshItem is known. It is saved in the instance state.
     */
    private boolean progressWhenReady;

    /**
     * A single Toast reused by showToast, so repeated mode toggles change its text instead of
     * creating new toasts.
     */
    private Toast toast = null;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means no auto play. It is
     * cleared once refreshList or onServiceConnected acts on it.
     */
    private int autoPlayTrack = -1;
    /**
     * When set, track 0 is played once the list and the service are both ready. It is reset in
     * onCreate and after each use.
     */
    private boolean autoPlayPending;

    /**
     * Visibility the next blink tick applies to the current-time label; each tick flips it.
     */
    private boolean blinkVisible = false;

    // Blinks the current time while playback is paused
    private BlinkScheduler blinkTimer =
            new BlinkScheduler(new Runnable()
            {
                // Each run sets the label to the stored visibility and then flips the flag, so
                // successive runs alternate between visible and invisible. Nothing happens while
                // the label has not been looked up.
                public void run()
                {
                    if (currentTimeView != null)
                    {
                        int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                        currentTimeView.setVisibility(visibility);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Static and shared by all instances; isParentReachable asks it whether "material" is enabled.
     */
    private static MivorioActivity.ThemeHelper sharedHelper = new MivorioActivity.ThemeHelper();

    /**
     * Builds "audio_event" by lowercasing "Audio" and appending "_event".
     */
    private static String getEventName()
    {
        String activityType = "Audio";
        return activityType.toLowerCase() + "_event";
    }

    /**
     * Receives AudioService's local broadcasts while the activity is started, for five actions:
     * state, position, now-playing text, track change and error.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // The service may be playing another screen's list. Without this check, this screen's
            // controls would show that list's progress and titles.
            if ( !Audio370489.this.isPlayingPlaylist() ) return;

            if ("com.mivorio.disney.song.broadcast.STATE_CHANGED".equals(action))
            {
                String s = intent.getStringExtra("com.mivorio.disney.song.extra.STATE");
                // Enum.valueOf throws IllegalArgumentException for a name that is not a State, and
                // NullPointerException when the extra is missing.
                AudioService.State state = AudioService.State.valueOf(s);
                switch (state)
                {
                    // A new track is starting. Its title is shown, the pause button replaces play,
                    // blinking stops, and the position is reset to zero before any position
                    // broadcast arrives.
                    case Preparing:
                        // Set the current title and show the time is 0
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Resets the seek bar to zero, shows the play button and clears the title,
                    // unless the title is already the no_track message.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        // updatePlaybackUi reads duration and position from the service and
                        // restarts the one-second progress poller.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // The play button returns and the current time starts blinking to mark the
                    // pause.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Every state change redraws all rows, so per-row playback state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            // The position extra goes straight to the seek bar and the time label; it defaults to
            // 0 when missing.
            if ("com.mivorio.disney.song.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int pos = intent.getIntExtra("com.mivorio.disney.song.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
                return;
            }
            // An empty text becomes the no_track message. While the service is stopped, any other
            // text is replaced by "" unless no_track is already shown. For example, with the
            // service stopped, statusText "Song A" and text "Song B", the title becomes empty.
            if ("com.mivorio.disney.song.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.disney.song.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                    text = Audio370489.this.getString(R.string.no_track);
                else if (audioService != null)
                {
                    if (audioService.getState() == AudioService.State.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    }
                }
                setTrackTitle(text);
                return;
            }
            // Track changes need no work here because the STATE_CHANGED Preparing case already
            // refreshes the title.
            if ("com.mivorio.disney.song.broadcast.TRACK_CHANGED".equals(action))
            {
                return;
            }
            // An error message replaces the title; a missing message leaves the title unchanged.
            if ("com.mivorio.disney.song.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.disney.song.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
                return;
            }
        }
    }

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.disney.song.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.disney.song.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Receives the playlist manager's results for load, not-loaded, expand, save and error while
     * the activity is started.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.disney.song.Audio370489.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it says whether the service had no list
                // or was playing the old one here. Computed afterwards, it would compare the
                // service's list with the newly loaded list.
                boolean playingPlaylist = (audioService != null)
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                // The modes are read from preferences rather than from the loaded file, so the
                // user's latest choice overrides whatever the saved list carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands over the loaded list through a static field, not through the
                // intent; a null result leaves the current list in place.
                Playlist loadedPlaylist = Audio370489_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // "playlist" already holds the loaded list at this point. The comparison
                    // inside handPlaylistToService is therefore between the service's list and
                    // the loaded one.
                    handPlaylistToService(playlist);
                    refreshList();
                    updateModeIcons();

                    // Saves the loaded list back to the JSON file through the manager, now
                    // carrying the current modes.
                    savePlaylist();

                    // When the service had no list or was playing the old one, it gets the new
                    // instance and its retry count starts over.
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // The controls are refreshed for the new list instance and the blinking is
                    // restarted if playback is paused, because updatePlaybackUi may have stopped
                    // it.
                    updatePlaybackUi();

                    if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getState() == AudioService.State.Paused) {
                            startBlinking();
						}
					}
                }

                return;
            }

            // No saved list could be loaded, so the list is built from the resource arrays through
            // expandPlaylist.
            if ("com.mivorio.disney.song.Audio370489.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            // Same handling as PLAYLIST_LOADED, except that no save is sent here, because
            // expandPlaylist already asked the manager to save after expanding. The spinner is
            // hidden even when no list came back.
            if ("com.mivorio.disney.song.Audio370489.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingPlaylist = (audioService != null)
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio370489_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    handPlaylistToService(playlist);
                    refreshList();
                    updateModeIcons();

                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshProgress();
                return;
            }

            // A finished save needs no UI change.
            if ("com.mivorio.disney.song.Audio370489.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            // Only ERROR_EXPANDING changes the UI, by hiding the Refresh spinner.
            // PlaylistStatus.valueOf throws for a status name it does not know.
            if ("com.mivorio.disney.song.Audio370489.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusTag = intent.getStringExtra("com.mivorio.disney.song.PlaylistManager.extra.STATUS");
                if (statusTag != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusTag);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            return;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Compares the cache service's entries for each track in the list with the files on external
     * storage and with current playback, then returns a Boolean saying whether anything changed.
     * The activity field must be set before execute, because doInBackground reads the list and
     * both services through it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio370489 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean syncNeeded = false;

            // Nothing is checked, and false is returned, until both the list and the cache service
            // exist.
            if (playlist != null && activity.audioCacheService != null) {
                // Storage state is read once per run. When storage is neither mounted nor mounted
                // read-only, every file check fails, so downloaded entries fall back to NONE and
                // merged entries lose their merged flag.
                String state = Environment.getExternalStorageState();
                boolean mediaAvailable = Environment.MEDIA_MOUNTED.equals(state)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

                // Decides for the whole run whether QUEUED entries may start a quiet download.
                boolean backgroundDownload = NetworkGate.canDownload();

                // With the playback service bound, playback state is reconciled as well as files;
                // otherwise only the file checks in the else branch run.
                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem item;
                    // The service's current item counts only while it plays this same list;
                    // otherwise a placeholder item from AudioItem.empty() is used for the
                    // comparisons.
                    if (playingPlaylist)
                        item = activity.audioService.getCurrentItem();
                    else
                        item = AudioItem.empty();

                    int playlistSize = activity.playlist.size();
                    // Checking isCancelled on every pass lets onStop end a long run early.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null) continue;
                        String playlistItemUri = playlistItem.url;
                        boolean current = false;
                        // The current item matches when both URLs normalize to the same key,
                        // ignoring case; a null URL on either side never matches.
                        if (item != null && playlistItem.url != null && item.url != null) {
                            String trackKey = AudioItem.normalizeUrl(playlistItem.url);
                            String itemKey = AudioItem.normalizeUrl(item.url);
                            current = trackKey.equalsIgnoreCase(itemKey);
                        }
                        // Only URLs the cache already tracks are reconciled; other tracks are left
                        // alone.
                        if (activity.audioCacheService.isTracked(playlistItemUri)) {
                            // Check that cached files still exist
                            CacheItem cacheItem = activity.audioCacheService.getItem(playlistItemUri);
                            // A merged entry whose file is gone loses its merged flag so it can be
                            // handled again.
                            if (cacheItem.merged) {
                                // Merged file - make sure it exists
                                boolean fileExists = mediaAvailable && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (!fileExists) {
                                    activity.audioCacheService.setMerged(playlistItemUri, false);
                                    syncNeeded = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean fileFound = mediaAvailable && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (fileFound)
                                    activity.audioCacheService.setMerged(playlistItemUri, true);
                                else
                                    activity.audioCacheService.setStatus(playlistItemUri, CacheItem.CacheStatus.NONE);
                                syncNeeded = true;
                            }
                            // A queued, cacheable, non-live track starts downloading quietly when
                            // background downloads are allowed. An entry still marked PLAYING or
                            // STREAMING that is not the current track of the playing list is set
                            // to STOPPED.
                            CacheItem.CacheStatus status = cacheItem.status;
                            if (backgroundDownload && status == CacheItem.CacheStatus.QUEUED) {
                                if (playlistItem.isCacheable() && !playlistItem.trackType.isLiveStream())
                                    activity.audioCacheService.downloadQuiet(playlistItem.url);
                            }
                            else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                    && (!playingPlaylist || !current)) {
                                activity.audioCacheService.setStatus(playlistItemUri, CacheItem.CacheStatus.STOPPED);
                                syncNeeded = true;
                            }
                        }

                        // The current track of the playing list is marked STREAMING or PLAYING
                        // according to the service, or PAUSED when paused; any other service state
                        // leaves its entry alone.
                        if (playingPlaylist && current) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setStatus(playlistItemUri, CacheItem.CacheStatus.STREAMING);
                                else
                                    activity.audioCacheService.setStatus(playlistItemUri, CacheItem.CacheStatus.PLAYING);
                                syncNeeded = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(playlistItemUri, CacheItem.CacheStatus.PAUSED);
                                syncNeeded = true;
                            }
                        }
                    }
                }
                else {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null) continue;
                        String playlistItemUri = playlistItem.url;
                        if (activity.audioCacheService.isTracked(playlistItemUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(playlistItemUri);
                            if (cacheItem.merged) {
                                if (mediaAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                    continue;
                                activity.audioCacheService.setMerged(playlistItemUri, false);
                            }
                            else {
                                if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
                                    continue;
                                if (mediaAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                    activity.audioCacheService.setMerged(playlistItemUri, true);
                                else
                                    activity.audioCacheService.setStatus(playlistItemUri, CacheItem.CacheStatus.NONE);
                            }
                            syncNeeded = true;
                        }
                    }
                }
            }

            return syncNeeded;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the list only when the run finished uncancelled and
         * changed at least one entry.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean syncNeeded = (Boolean)result;
            if (!isCancelled() && syncNeeded && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds "title (artist, album, year)" with missing parts left out, appends the URL for remote
     * items, and wraps the result in R.string.listening_to. For example, title "Song", no artist,
     * album "Hits" and year "1999" give "Song (Hits, 1999)". An item with no title uses its URL,
     * and a null item gives "".
     */
    private String formatNowPlaying(AudioItem item)
    {
        String s = "";
        if (item != null && item.title != null && item.title.length() > 0)
        {
            String mediaArtist = item.artist;
            String mediaAlbum = item.album;
            String mediaYear = item.year;

            boolean hasArtist = mediaArtist != null && mediaArtist.length() > 0;
            boolean hasAlbum = mediaAlbum != null && mediaAlbum.length() > 0;
            boolean hasYear = mediaYear != null && mediaYear.length() > 0;

            s = item.title;
            if (hasArtist || hasAlbum || hasYear)
            {
                s += " (";
                if (hasArtist)
                {
                    s += mediaArtist;
                    if (hasAlbum)
                        s += ", " + mediaAlbum;
                    if (hasYear)
                        s += ", " + mediaYear;
                }
                else if (hasAlbum)
                {
                    s += mediaAlbum;
                    if (hasYear)
                        s += ", " + mediaYear;
                }
                else if (hasYear)
                    s += mediaYear;
                s += ")";
            }
            // Remote items also carry their URL after a space, so the shared text points to the
            // source.
            if (item.isRemote())
            {
                if (s.length() > 0)
                    s += " ";
                s += item.url;
            }
        }
        else if (item != null)
        {
            if (item.url != null && item.url.length() > 0)
                s = item.url;
        }

        return getString(R.string.listening_to, s);
    }

    /**
     * Ringtone request waiting for a permission answer: code 1, 2 or 3 selects ringtone,
     * notification or alarm, and the index is a playlist position. Both are -1 when nothing is
     * pending and are reset after every outcome.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Records the request, then asks for WRITE_EXTERNAL_STORAGE when it is not granted, showing an
     * explanation first when the platform says one is due. When the permission is already granted,
     * it starts the ringtone job at once. The code doubles as the permission request code, so
     * onRequestPermissionsResult knows which type to set.
     */
    private void saveWithPermission(int code, int trackIndex)
    {
        pendingPermissionCode = code;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // showConfirmDialog also wires the Cancel button to this listener, so any button
                // other than OK falls to the default branch and clears the request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads pendingPermissionCode rather than the parameter,
                                        // because it runs later, when the dialog is answered.
                                        ActivityCompat.requestPermissions(Audio370489.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        code);
            }
        }
        else
        {
            // Codes 1, 2 and 3 map to the RingtoneManager types; any other code does nothing apart
            // from clearing the pending values.
            switch (code)
            {
                case 1:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Request codes 1 to 3 come from saveWithPermission. An empty grantResults array means the
     * request was interrupted and is treated as a denial. Every other code goes to the superclass,
     * and the pending values are cleared in all cases.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request code 50 returns from the system write-settings screen opened by
     * requestWriteSettings. The result code is not used; the permission is checked again instead.
     * When allowed, the pending request moves on to the storage permission step, and otherwise it
     * is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1)
                    saveWithPermission(pendingPermissionCode, pendingTrackIndex);
            }
            else
            {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks, in order, that external storage is mounted, that a list exists, that the index holds
     * an item, that the item is not a live stream, and that a ringtone request runs on a device
     * with phone hardware. The first failed check shows a long toast and stops. Otherwise
     * SetRingtoneService receives the item, the list folder and the type.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex))
            item = playlist.getItem(trackIndex);
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.trackType.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        // Notification and alarm sounds are allowed without a phone; only the ringtone type needs
        // one.
        if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.disney.song.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.disney.song.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.disney.song.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Maps the three RingtoneManager types to their display strings for the error toasts; any
     * other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Asks the manager to load the saved JSON playlist no older than maxAge milliseconds. The
     * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.disney.song.Audio370489.PlaylistManager.action.LOAD", null, this, Audio370489_PlaylistManager.class);
        intent.putExtra("com.mivorio.disney.song.PlaylistManager.extra.FILENAME", "Audio370489_playlist.json");
        intent.putExtra("com.mivorio.disney.song.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called from the live-stream metadata callback. It clears the task references at once, then
     * on the main thread removes the progress dialog, fills the info fields and shows the info
     * dialog. Null or empty details give the title alone. Otherwise the details' song title
     * follows the track title after a blank line, and a five-line block of online status,
     * listeners, peaks and bitrate goes into trackInfoShoutcast.
     */
    void showTrackInfo(final AudioItem newItem, final TrackDetails details)
    {
        infoTask = null;
        pendingTrack = null;
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String info;
                    // Both null and TrackDetails.empty() mean there is nothing beyond the title to
                    // show.
                    if (details == null || details == TrackDetails.empty())
                    {
                        trackInfoTitle = newItem.title;
                        info = "";
                    }
                    else
                    {
                        // Uses the platform line separator, so each status line sits on its own
                        // row in the dialog text.
                        String lineSeparator = System.getProperty("line.separator");
                        String detailsText = details.getSongTitle();
                        if (detailsText.length() > 0)
                            trackInfoTitle = newItem.title + lineSeparator + lineSeparator + details.getSongTitle();
                        else
                            trackInfoTitle = newItem.title;

                        info = getString(details.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, details.currentListeners, details.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, details.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, details.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, details.bitrate);
                    }

                    trackInfoShoutcast = info;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for this kind of item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = newItem.description;
                    // A new dialog opens scrolled to the top, and the dialog's OK or cancel
                    // listener later clears showingTrackInfo.
                    trackInfoScrollY = 0;
					showingTrackInfo = true;
                    showDialog(Audio370489.DIALOG_TRACK_INFO);
                    isNewTrackInfo(newItem.url);
                }
            });
        }
    }

    // Ends a running track-info load
    void stopTrackInfoRefresh()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        // Cleared even when no task was running, so a later prepare of the progress dialog finds
        // nothing to fetch.
        pendingTrack = null;
    }

    // The fields now hold a new track's info, so its dialog opens at the top
    void bindTrackInfoFields()
    {
        trackInfoScrollY = 0;
    }

    // Drops the info dialog, so the next showDialog builds it with the current fields
    void refreshTrackInfoViews()
    {
        removeDialog(DIALOG_TRACK_INFO);
    }

    // Shows the track info dialog using the item's own metadata
    private void showItemTrackInfo(AudioItem item)
    {
        // Removes the progress dialog first, so the info dialog replaces it. The empty
        // trackInfoShoutcast hides the stream-status section.
        removeDialog(DIALOG_GETTING_TRACK_INFO);
        trackInfoTitle = item.title;
        trackInfoArtist = item.artist;
        trackInfoAlbum = item.album;
        trackInfoYear = item.year;
        trackInfoShoutcast = "";
        trackInfoDescription = item.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Sets the mode on the local list and then on the service's list, updates the shuffle icon,
     * stores the mode name under "PLAYLIST_MODE" and shows the optional toast. Switching to
     * SHUFFLE reshuffles the local list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist syncPlaylist = null;
        if (audioService != null)
            syncPlaylist = audioService.getPlaylist();
        if (syncPlaylist != null)
        {
            syncPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list copies the local shuffled order when the local order exists
                // and the service list is empty or the same size, so both lists follow one
                // sequence. For example, with 12 tracks on both sides the service gets a copy of
                // the local 12-entry order; with 12 service items but a 10-entry local order it
                // shuffles on its own.
                boolean copiedOrder = false;
                if (playlist != null)
                {
                    if (playlist.order != null
                            && (syncPlaylist.items == null
                            || syncPlaylist.items.size() == 0
                            || playlist.order.size() == syncPlaylist.items.size()))
                    {
                        syncPlaylist.order = new ArrayList<>(playlist.order);
                        copiedOrder = true;
                    }
                }
                if (!copiedOrder)
                    syncPlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    /**
     * SEQUENTIAL and unknown modes show the shuffle drawable in the inactive tint. SHUFFLE only
     * switches to the active tint and keeps whatever drawable is set.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iv != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service first and then on the local list, updates the icon and stores
     * the mode name under "REPEAT_MODE"; a null or empty toast is skipped.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. OFF and ALL_TRACKS use the plain repeat
     * drawable, told apart by the inactive or active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null)
        {
            switch (mode)
            {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeAttrs.getAttrColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads both modes through the preference-backed getters, so the icons follow what is stored
     * rather than either list.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * OK and Cancel both go to onPositive, which tells them apart by the which argument. Back or
     * an outside tap goes to onCancel, so each listener pair must clear its own pending state.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onPositive,
                                   DialogInterface.OnCancelListener onCancel)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onPositive);
        builder.setNegativeButton(builder.getContext().getText(android.R.string.cancel), onPositive);
        builder.setOnCancelListener(onCancel).create().show();
    }

    /**
     * False for a null URL and for the last stream whose metadata load failed. onPrepareDialog
     * then shows empty details instead of fetching again.
     */
    private boolean isNewTrackInfo(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Creates the Toast on first use and only changes its text afterwards; null or empty text
     * shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Stores the pending ringtone request and explains why write-settings access is needed. OK
     * opens the system write-settings screen for this package with request code 50, which
     * onActivityResult handles; any other answer clears the request.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex)
    {
        pendingPermissionCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @TargetApi(23)
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.disney.song"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Below API 23 there is no runtime write-settings permission, so it returns true. From API 23
     * on, Settings.System.canWrite decides.
     */
    @TargetApi (23)
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);

        return canWrite;
    }

    private boolean isCachedFileAvailable(String fileName)
    {
        // False without a cache service or a file name. Otherwise it checks the service's cache
        // directory for the file.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(AudioCacheMap.getDirectory(), fileName).exists();
    }

    /**
     * The label is found on first use. If the layout has no such view the call does nothing; the
     * setters below follow the same pattern.
     */
    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    /**
     * statusText is updated before the view lookup, so receivers and saved state see the new title
     * even when no title view exists.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Sets the seek bar to 0 and the time label to "0:00" without touching the total time or the
     * title.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Polls the service's position and reschedules itself every POSITION_UPDATE_PERIOD_MILLISECS
     * while the service is playing, so the loop ends by itself when playback stops or pauses. A
     * position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null) return;

			if (seekBar != null)
			{
				int pos = audioService.getCurrentPosition();
                if (pos != -1)
				{
                    seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
				else
				{
                    seekBar.setProgress(pos);
					setCurrentTime("0:00");
				}

                if (audioService.isPlaying())
                    seekBar.postDelayed(this, POSITION_UPDATE_PERIOD_MILLISECS);
			}
        }
    };

    /**
     * Posts the blink task once after the scheduler's interval and marks it running, so repeated
     * calls do not stack extra posts.
     */
    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            if (!blinkTimer.running)
            {
                blinkTimer.handler.postDelayed(blinkTimer.task, blinkTimer.interval);
                blinkTimer.running = true;
            }
        }
    }

	/**
	 * Removes any pending blink task and leaves the time visible. It only acts once the time label
	 * has been looked up.
	 */
	private void stopBlinking()
    {
        if (blinkTimer != null && currentTimeView != null)
		{
            blinkTimer.handler.removeCallbacks(blinkTimer.task);
            blinkTimer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
		}
	}

    /**
     * Playing counts only while the service plays this list, so playback of another screen's list
     * shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing  && isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            int visibility = playing ? View.GONE : View.VISIBLE;
            playButton.setVisibility(visibility);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Moves the local current index, then takes the item from the adapter's list at that position.
     * It returns without playing when there is no item or no service, but the local index has
     * already moved. Otherwise it hands this list to the service, resets retry and resume state,
     * and starts the play action with the index.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null
                ? (adapter.playlist != null ? adapter.playlist.getItem(position) : null)
                : null;
        if (item == null) return;
        if (audioService == null) return;

        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        audioService.setResumePending(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.disney.song.extra.TRACK_INDEX", position);
        startService(intent);

        // Forces the next setTrackTitle to look the title view up again.
        titleView = null;

        // Before a connection exists, binding with the same play intent gets a connection whose
        // onServiceConnected refreshes the controls; when already bound they are refreshed now.
        if (!serviceBound)
        {
            bindRequested = true;
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        else
        {
            updatePlaybackUi();
        }
    }

    /**
     * Seeds the manager's static current list with an empty automatic list carrying this screen's
     * path, modes and owner. It then asks the manager to fill it from the four resource arrays and
     * to save it to the JSON file afterwards. The result comes back as PLAYLIST_EXPANDED or ERROR,
     * and the spinner shows meanwhile.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.disney.song.Audio370489.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio370489_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio370489/playlist_837741_670689_370489";
        builder.type = Playlist.Type.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio370489_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.disney.song.PlaylistManager.extra.FILES_RES_ID", R.array.Audio370489_track_files);
        intent.putExtra("com.mivorio.disney.song.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio370489_track_titles);
        intent.putExtra("com.mivorio.disney.song.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio370489_track_descriptions);
        intent.putExtra("com.mivorio.disney.song.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio370489_track_types);
        intent.putExtra("com.mivorio.disney.song.PlaylistManager.extra.FILENAME", "Audio370489_playlist.json");
        intent.putExtra("com.mivorio.disney.song.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * Creates the adapter the first time and later only swaps its list, then scrolls to the saved
     * "listIndex". Auto play follows only when both the list and the service exist, so pending
     * requests survive until onServiceConnected.
     */
    private void refreshList()
    {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist));
        else
        {
            TrackListAdapter trackAdapter = (TrackListAdapter) recyclerView.getAdapter();
            if (trackAdapter != null)
                trackAdapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist == null || audioService == null) return;

        // The requested track plays only when the service is stopped, or paused on another list,
        // so an ongoing playback here is not interrupted. The request is cleared whether or not it
        // played.
        if (autoPlayTrack >= 0)
        {
            boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped()
                    || (audioService.isPaused() && !playingPlaylist))
                playTrack(autoPlayTrack);
            autoPlayTrack = -1;
            autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
            boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped()
                    || (audioService.isPaused() && !playingPlaylist))
                playTrack(0);
            autoPlayPending = false;
        }
    }

    /**
     * Named preference file that holds the shuffle and repeat modes. getPreferences, used for the
     * list position and player state, is a separate per-activity file.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.mivorio.disney.song.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name defaults to OFF; an unknown stored name makes valueOf throw. The fallback
     * chain of local list, then service, then OFF runs only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode under "PLAYLIST_MODE", defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Stores the first completely visible row (0 when none is complete) and, when a list exists,
     * its state name and current index. It runs from onPause and before a refresh.
     */
    private void savePlaybackState()
    {
        if (layoutManager == null) return;

        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION would otherwise be stored and later handed to scrollToPosition.
        if (firstVisible == RecyclerView.NO_POSITION) firstVisible = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", firstVisible);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.state.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * The single test used throughout for whether the service is playing this screen's list.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Treats a missing TelephonyManager as having a phone, so only a reported PHONE_TYPE_NONE
     * blocks ringtone actions.
     */
    private boolean hasPhone()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return manager == null
                || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows a spinner as the Refresh action view when the menu exists. Otherwise it sets
     * progressWhenReady, so onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshProgress()
    {
        boolean progressPending = true;
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            progressPending = false;
        }
        progressWhenReady = progressPending;
    }

    /**
     * Restores the plain Refresh icon and drops any deferred spinner request.
     */
    private void hideRefreshProgress()
    {
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, null);
        progressWhenReady = false;
    }

    /**
     * Looks up the seek bar again on every call. When the service plays this list, the bar is
     * enabled; once the service is prepared, the duration, title, position and total are filled in
     * and the poller starts if playing. In every other case the controls reset to an idle,
     * disabled "no track" state.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
		{
			if (audioService != null && isPlayingPlaylist())
            {
				seekBar.setEnabled(true);

                if(audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

					// The service's title is applied only when no title has been shown yet or the
					// no_track message is showing, so a status or error text already set is kept.
					if ((titleView == null)
							|| (statusText == null || statusText.equals(getString(R.string.no_track))))
						setTrackTitle(audioService.getNowPlayingText());
					int pos = audioService.getCurrentPosition();
                    if (pos != -1)
					{
                        seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
					else
					{
                        seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int length = audioService.getDuration();
					if (length != -1)
						setTotalTime(TimeFormatter.format(length));
					else
						setTotalTime("0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, POSITION_UPDATE_PERIOD_MILLISECS);
                }
                else
                    seekBar.setProgress(0);

                // Installed on every call, replacing the previous listener. Dragging seeks only
                // while the service plays this list, but the time label always follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // The poller and the receivers call setProgress as well; without this
                        // filter each of their updates would be sent back to the service as a
                        // seek.
                        if (!fromUser) return;
                        if (audioService == null) return;

                        if (isPlayingPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The buttons follow the service's real playing state, not the caller's guess.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
		}
    }

    // Class that handles the hooking up of AudioService
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        // Takes the service from the binder and refreshes the controls, blinking if paused. An
        // empty service list receives this screen's list. A matching service list is adopted, so
        // this screen and the service share one instance and the adapter shows it. Pending auto
        // play then starts without the stopped-or-paused test used in refreshList.
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder)
        {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingPlaylist())
            {
                if (audioService.getState() == AudioService.State.Paused)
                    startBlinking();
            }

			// Nothing after this point runs when no list exists yet; auto play then waits for
			// refreshList.
			if (playlist != null && audioService != null)
			{
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setResumePending(false);
                }
                else if (playlist.isSameAs(serviceList))
                {
                    playlist = serviceList;
                    audioService.retryCount = 0;
                    audioService.setResumePending(false);

                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(serviceList);
                }

				if (autoPlayTrack >= 0)
				{
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
                    playTrack(0);
                    autoPlayPending = false;
				}
            }

            // Update the shuffle and repeat indicators
            updateModeIcons();
        }
            
        // Only the bound flag is cleared here; bindRequested stays set, so onStop still unbinds
        // the connection.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            //  When this is received it's likely that AudioService has been killed for some reason
            serviceBound = false;
        }
    };

    /**
     * Once bound, selects "audio_cache.dat" as the service's cache file, saving the previously
     * selected file first when it is different and named. A leftover per-screen cache file is
     * merged in and deleted through AudioCacheLoader, and then a CacheSyncTask reconciles entries
     * with storage.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder)
        {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Switch the service to the shared cache file
            String cacheFile = "audio_cache.dat";
            // When the service has no map loaded yet, the shared file is selected directly; with a
            // map already loaded it switches only when another file is current.
            if (cacheFile.length() > 0)
            {
                if (audioCacheService.currentMap != null)
                {
                    if (!cacheFile.equals(audioCacheService.currentFile))
                    {
                        if (audioCacheService.currentFile == null || audioCacheService.currentFile.length() <= 0)
                        {
                            audioCacheService.selectFile(cacheFile, true);
                        }
                        else
                        {
                            audioCacheService.save(audioCacheService.currentFile);
                            audioCacheService.selectFile(cacheFile, false);
                        }
                    }
                }
                else
                {
                    audioCacheService.selectFile(cacheFile, false);
                }
            }

            // Merge this activity's own cache file into the shared one
            String oldCacheFile = "Audio370489_cache.dat";
            // The merge runs only when the old file is not reported missing and is not already the
            // current file, so the shared file is never merged into itself.
            if (oldCacheFile.length() > 0 && !AudioCacheService.isNotFound(audioCacheService, oldCacheFile)
                    && !oldCacheFile.equals(audioCacheService.currentFile))
            {
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.disney.song.extra.FILENAME", oldCacheFile);
                intent.putExtra("com.mivorio.disney.song.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }
            // A new task is created per connection, because an AsyncTask runs only once, and the
            // activity field is set before execute since doInBackground reads it.
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio370489.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Used as the screen title reported to the MivorioActivity analytics hooks.
        return getString(R.string.Audio370489_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Negative positions are ignored; any other position goes straight to playTrack.
     */
    @Override
    public void onTrackClick(int position)
    {
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id encodes the track position, and
     * onContextItemSelected reads both back. Track info (group 6) is offered only for an existing
     * item, and ringtone (group 1) only on a device with a phone.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position)) return;

        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (showRingtoneMenu && hasPhone())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (showNotificationMenu)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (showAlarmMenu)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (showShareMenu)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    /**
     * Dispatches on the group id set when the menu was built, using the item id as the playlist
     * position. An item id of -1 and unknown groups go to the superclass. A case that breaks out
     * of the switch still returns true, so only those two paths report the item as unhandled here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // Stores the track and shows the progress dialog; onPrepareDialog for that dialog starts
        // the metadata task.
        if (groupId == 6)
        {
            if (playlist != null)
            {
                AudioItem track = playlist.getItem(itemId);
                if (track != null)
                {
                    pendingTrack = track;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId)
        {
            case 1:
                if (showRingtoneMenu)
                {
                    // Write-settings access comes first, then storage permission. On API 23
                    // without write-settings access, for example, the flow is settings screen,
                    // then onActivityResult with code 50, then saveWithPermission, then the
                    // permission result, then startSetRingtone.
                    if (canWriteSettings())
                        saveWithPermission(1, itemId);
                    else
                        requestWriteSettings(1, itemId);
                    return true;
                }
                break;
            case 2:
                if (showNotificationMenu)
                {
                    if (canWriteSettings())
                        saveWithPermission(2, itemId);
                    else
                        requestWriteSettings(2, itemId);
                    return true;
                }
                break;
            case 3:
                if (showAlarmMenu)
                {
                    if (canWriteSettings())
                        saveWithPermission(3, itemId);
                    else
                        requestWriteSettings(3, itemId);
                    return true;
                }
                break;
            // Shares the formatted track text as plain text through ACTION_SEND, falling back to
            // this screen's title; a missing list or item shows a toast instead.
            case 4:
                if (showShareMenu)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null)
                        {
                            String message = formatNowPlaying(track);
                            if (message.length() == 0)
                                message = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Downloads a cacheable, non-live track and plays it when done. The play intent
            // carries the track index, list id, manager prefix, title and a PendingIntent that
            // reloads the JSON list, so the service can rebuild the list. Two separate
            // RequestCodes.next() values keep the two PendingIntents from being treated as one.
            case 11:
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isCacheable() && !track.trackType.isLiveStream())
                    {
                        int requestCode = RequestCodes.next();
                        Playlist list = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.mivorio.disney.song.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.disney.song.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.disney.song.extra.PLAYER_TYPE", 0);
                        if (list != null)
                            playIntent.putExtra("com.mivorio.disney.song.extra.PLAYLIST_ID", list.id);
                        playIntent.putExtra("com.mivorio.disney.song.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio370489_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.disney.song.extra.TITLE", title);
                        Intent loadIntent = Audio370489_PlaylistManager.buildLoadIntent(this,
                                "Audio370489_playlist.json");
                        playIntent.putExtra("com.mivorio.disney.song.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay != null)
                        {
                            // A bound cache service is called directly; otherwise the same
                            // download with auto play goes through a DOWNLOAD intent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(track.url, false, true, pendingPlay);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.disney.song.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.disney.song.extra.FROM_URI", track.url);
                                downloadIntent.putExtra("com.mivorio.disney.song.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.disney.song.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Same download without auto play: a quiet download when bound, or a DOWNLOAD intent
            // with AUTOPLAY false.
            case 12:
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isCacheable() && !track.trackType.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadQuiet(track.url);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.disney.song.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.disney.song.extra.FROM_URI", track.url);
                        downloadIntent.putExtra("com.mivorio.disney.song.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            // Sends a cancel to FileDownloader only for a track that is QUEUED or DOWNLOADING in
            // the current cache map, along with the URL, the current time and the cache file name.
            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null)
                    {
                        String url = track.url;
                        if (audioCacheService.currentMap != null && url != null && url.length() > 0)
                        {
                            CacheItem.CacheStatus status = audioCacheService.currentMap.getStatus(url);
                            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING)
                            {
                                Intent cancelIntent = new Intent("com.mivorio.disney.song.FileDownloader.action.CANCEL",
                                        null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.mivorio.disney.song.extra.FROM_URI", url);
                                cancelIntent.putExtra("com.mivorio.disney.song.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.mivorio.disney.song.extra.AUDIO_CACHE_FILENAME",
                                        audioCacheService.currentFile);
                                audioCacheService.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }
                break;
            // Both groups simply play the selected position.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the selected row is the current track of the list the
            // service is playing; for any other row the case breaks.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.retryCount = 0;
                    audioService.setResumePending(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.retryCount = 0;
                    audioService.setResumePending(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            // Sets the stored progress to 0. For the current track of the playing list it also
            // seeks the player to the start. The rows are redrawn so the new progress shows.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean updated = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.retryCount = 0;
                        audioService.setResumePending(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                        updated = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                        updated = true;
                    }
                    if (updated)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Removes the cached copy of the track, directly when the cache service is bound or
            // through a DELETE intent otherwise.
            case 19:
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.delete(track.url);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.disney.song.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.disney.song.extra.FROM_URI", track.url);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Depends on the shared helper's "material" setting rather than on this instance.
        return sharedHelper.isEnabled(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The same array onCreate searches to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Toolbar colour from the swatch, used as the controls' background. The active and inactive
	 * tints start equal and are replaced by applyColorTheme.
	 */
	private int toolbarColor;
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * A toolbarColor of -1 means no colour was supplied, so the controls keep their background;
     * the tints are updated either way.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor)
    {
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(this.toolbarColor);
        }

        applyColorTheme(statusBarColor);
    }

    /**
     * A statusBarColor of -1 derives the active tint from the toolbar theme's foreground colour,
     * keeping the previous tint when the theme attribute is absent. The inactive tint is a dimmed
     * form of the active one when a toolbar theme exists, and equal to it otherwise. Controls and
     * labels take the active tint, the mode indicators the inactive one.
     */
    private void applyColorTheme(int statusBarColor)
    {
        if (statusBarColor == -1)
        {
            int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                statusBarColor = ThemeAttrs.getForegroundColor(ThemeAttrs.getThemedContext(this, toolbarTheme));
                activeColor = statusBarColor;
            }
        }
        else
        {
            activeColor = statusBarColor;
        }

        inactiveColor = activeColor;
        int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeAttrs.getDimmedColor(ThemeAttrs.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(activeColor);
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(activeColor);
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(activeColor);

        // An active shuffle or repeat mode takes the active color again.
        updateModeIcons();
    }

    /**
     * Sets up controls and the list, finds activityIndex, restores saved state, and reads auto
     * play from the launching intent. The playlist then comes from the manager if it already holds
     * one, from the saved JSON if the list is expandable, or from the resource arrays otherwise.
     * Volume keys, the ad, rotation and colours are set last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

		// Broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

        // Title
        setToolbarTitle(R.string.Audio370489_activity_title);

        // Controls
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated view keep the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            View mappedView = viewStub.inflate();
            // A failed inflate hides the stub so no empty control bar takes space.
            if (mappedView == null)
                viewStub.setVisibility(View.GONE);
        }

        // Buttons are looked up here and click handling goes to onClick; a missing button is
        // skipped.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // Tracks
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when the adapter's content
        // changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Find this activity's index among the activity classes
        if (activityIndex == -1)
        {
            // Compares the full class name with the package name plus each array entry; when none
            // matches, activityIndex stays -1.
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String currentClassName = getClass().getName();
            String packagePrefix = getPackageName() + ".";
            int length = classNames.length;
            activityIndex = -1;
            for (int i = 0; i < length; i++)
            {
                if (currentClassName.equals(packagePrefix + classNames[i]))
                {
                    activityIndex = i;
                    break;
                }
            }
        }

        if (savedInstanceState != null)
        {
            // These keys must match those written in onSaveInstanceState; getParcelable gives null
            // when no track was saved.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Reapplies the restored title right away so the control bar shows it before the
            // service connects.
            if (statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // A launching intent without the extra leaves -1, meaning no auto play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        // Load the playlist if it exists
	    if (Audio370489_PlaylistManager.hasPlaylist(this))
        {
            // The manager's list is shown until its load or expansion reports the new one.
            playlist = Audio370489_PlaylistManager.getCurrentPlaylist();
            // refreshList returns before any auto play here when the service is not yet bound;
            // onServiceConnected handles it later.
            refreshList();
            // Only a fresh start recomputes these two flags; after recreation the saved values are
            // kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this);
                needRefresh = playlistExpandable;
            }
            // An expansion already in progress, for example across a rotation, shows the spinner
            // again.
            if (Audio370489_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable)
            {
                needRefresh = true;
                // A one-day limit, ONE_DAY = 86,400,000 ms, applies normally. A pending or open
                // info dialog asks for maxAge 0 instead.
                long maxAge = ONE_DAY;
			    if (showingTrackInfo || pendingTrack != null)
					maxAge = 0;
                loadPlaylist(maxAge);
            }
            else
            {
                // Build the playlist from the resources
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio370489/playlist_837741_670689_370489";
                builder.source = Playlist.Builder.Source.RESOURCES;
                Resources res = getResources();
                String[] files = res.getStringArray(R.array.Audio370489_track_files);
                String[] titles = res.getStringArray(R.array.Audio370489_track_titles);
                String[] descriptions = res.getStringArray(R.array.Audio370489_track_descriptions);
                String[] trackTypes = res.getStringArray(R.array.Audio370489_track_types);
                builder.setTracks(files, titles, descriptions, trackTypes);
                // The resource list is built right here, so no manager round trip or spinner is
                // needed.
                builder.type = Playlist.Type.AUTOMATIC;

                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshList();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // Colours are first derived from the theme; a later onToolbarSwatchReady call can replace
        // them.
        applyColorTheme(-1);
    }

    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

    int rotation = -1;

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause sets it
        // back to false.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is taken from the live dialog only
     * while it is showing; otherwise TrackInfoScrollY is not written and onCreate reads 0.
     */
    @Override
	public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Read on every start so a changed preference takes effect on return.
        streamType = PodcastPreferences.getStreamType(this);

        // Connect to AudioService if not already bound
        if (!serviceBound && !bindRequested)
        {
            // Set before binding, so a second onStart before the connection arrives does not bind
            // twice.
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.disney.song.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.disney.song.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        // Connect to AudioCacheService; its connection starts the cache sync
        if (!cacheBound)
            cacheBound = bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
                    cacheConnection, BIND_AUTO_CREATE);

        // Receive broadcasts from AudioService
        if (audioServiceReceiver == null)
        {
            // Receivers are created and registered only when none exists, since onStop unregisters
            // them and sets them to null.
            IntentFilter filter = new IntentFilter("com.mivorio.disney.song.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.disney.song.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.disney.song.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.disney.song.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.disney.song.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Register for broadcasts from SetRingtoneService
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.disney.song.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.disney.song.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

		// Register for broadcasts from the playlist manager
		if (playlistReceiver == null)
		{
            // Registered last; the manager's answers to load or expand requests sent from onCreate
            // arrive through it once the activity has started.
            IntentFilter filter = new IntentFilter("com.mivorio.disney.song.Audio370489.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.disney.song.Audio370489.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.disney.song.Audio370489.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.disney.song.Audio370489.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.disney.song.Audio370489.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
		}

        // Until the service connects, this shows the idle, disabled state.
        updatePlaybackUi();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the scroll position and player state each time the screen leaves the foreground.
        savePlaybackState();

        configChanging = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable list the manager has not saved yet is saved to the JSON file before the
        // screen stops.
        if (playlistExpandable && !Audio370489_PlaylistManager.isSaved(this))
            savePlaylist();

		// Cancelling makes the sync loop stop early and suppresses its redraw.
		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}

        // Unbinds even when the connection never arrived, since bindRequested alone also counts.
        if (serviceBound || bindRequested)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

    	// The views are looked up again on the next start, so stale references from this layout
    	// are not reused.
    	titleView = null;
        seekBar = null;

		hideRefreshProgress();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any running metadata task, so its callback does not post to a destroyed
        // activity.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;

        // Dropped so later code sees no service; nothing else clears it apart from the next
        // connection.
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable lists are refreshed on restart. EXPANDED status expands again, SAVED
        // reloads with a one-day limit, and any other status changes nothing; the ad state is
        // reset first.
        if (playlistExpandable)
        {
            AdManager.reset();
            PlaylistStatus listStatus = Audio370489_PlaylistManager.readStatus(this);
			if (listStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
			else if (listStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(ONE_DAY);
			}
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    /**
     * Publishes the list through the manager's static setter before starting SAVE; the manager
     * reads that static list rather than intent data, so this order is needed.
     */
    private void savePlaylist()
    {
		Intent intent = new Intent("com.mivorio.disney.song.Audio370489.PlaylistManager.action.SAVE", null,
				this, Audio370489_PlaylistManager.class);
		intent.putExtra("com.mivorio.disney.song.PlaylistManager.extra.FILENAME", "Audio370489_playlist.json");
		Audio370489_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
    }

    // Hands the new playlist to AudioService, keeping the track it is currently on
	private void handPlaylistToService(Playlist newPlaylist)
	{
		// Nothing happens without a service or a new list; a service with no list simply receives
		// the new one at the end.
		if (audioService == null || newPlaylist == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            // Playlist.ensureInitialized is called before the field comparison below.
            Playlist.ensureInitialized();
            Playlist oldPlaylist = this.playlist;
            // same is true when this.playlist is the service's list, or matches it in every
            // compared field. Because the receivers assign the new list to this.playlist first,
            // this usually compares the service's list with the new one.
            boolean same = true;
            if (oldPlaylist != servicePlaylist)
            {
                if (oldPlaylist != null)
                {
                    if (!ObjectUtils.equal(servicePlaylist.type, oldPlaylist.type)
                            || !ObjectUtils.equal(servicePlaylist.id, oldPlaylist.id)
                            || !ObjectUtils.equal(servicePlaylist.ownerClassName, oldPlaylist.ownerClassName)
                            || !ObjectUtils.equal(servicePlaylist.folder, oldPlaylist.folder)
                            || !ObjectUtils.equal(servicePlaylist.shuffleMode, oldPlaylist.shuffleMode)
                            || !ObjectUtils.equal(servicePlaylist.title, oldPlaylist.title)
                            || !ObjectUtils.equal(servicePlaylist.repeatMode, oldPlaylist.repeatMode)
                            || !ObjectUtils.equal(servicePlaylist.source, oldPlaylist.source)
                            || !ObjectUtils.equal(servicePlaylist.items, oldPlaylist.items)
                            || !ObjectUtils.equal(servicePlaylist.order, oldPlaylist.order))
                        same = false;
                }
                else
                {
                    same = false;
                }
            }

            if (!same)
            {
                // A service list that is not the same list as the new one is left in place, and
                // the new list is not handed over.
                if (!servicePlaylist.isSameAs(newPlaylist))
                    return;

                // Keeps the service's index when its item is the one playing. Otherwise the
                // playing item is searched for in the new list, first by equals and then by
                // case-insensitive URL. For example, with index -1 and "b.mp3" playing at position
                // 5 of the new list, the new list's current index becomes 5. An index not found,
                // or out of range, is not applied.
                int selectedTrack = servicePlaylist.getCurrentIndex();
                if (selectedTrack == -1
                        || !AudioItem.sameItem(servicePlaylist.getItem(selectedTrack), audioService.getCurrentItem()))
                {
                    selectedTrack = -1;
                    AudioItem selectedItem = audioService.getCurrentItem();
                    if (selectedItem != null)
                    {
                        // Look for the same item first, then for the same URL
                        if (newPlaylist.items != null)
                        {
                            int size = newPlaylist.items.size();
                            for (int i = 0; i < size; i++)
                            {
                                if (selectedItem.equals(newPlaylist.items.get(i)))
                                {
                                    selectedTrack = i;
                                    break;
                                }
                            }
                        }
                        if (selectedTrack == -1)
                        {
                            String selectedUri = selectedItem.url;
                            if (newPlaylist.items != null && selectedUri != null)
                            {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++)
                                {
                                    if (selectedUri.equalsIgnoreCase(newPlaylist.items.get(i).url))
                                    {
                                        selectedTrack = i;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                if (newPlaylist.isValidIndex(selectedTrack))
                    newPlaylist.setCurrentIndex(selectedTrack);
            }
            // The new list takes over the service's playback state, so the UI reads the right
            // state from it.
            newPlaylist.state = audioService.getState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.retryCount = 0;
	}

    /**
     * Play hands this list to the service and starts the current index, or 0 without a list.
     * Previous and next go through the service while it plays this list, and otherwise only move
     * the local index and redraw. Shuffle toggles between two modes, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    public void onClick(View v)
    {
        if (v == null) return;

        switch (v.getId())
        {
            case R.id.play:
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.disney.song.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.disney.song.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Without playback of this list, the buttons only move the local selection; no
            // playback starts.
            case R.id.prev:
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode,  getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Shuffle
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null)
            {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedItem = shuffleMenu.findItem(id);
                if (selectedItem != null)
                    selectedItem.setChecked(true);
            }
        }

        // Repeat
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selectedItem = repeatMenu.findItem(id);
                if (selectedItem != null)
                    selectedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Menu items
        MenuInflater inflater = getMenuInflater();
        // Share is promoted to an always-visible action with its icon, or removed when
        // showShareButton is false.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareButton)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Items that need to be shown/hidden based on whether or not there
        // is expandable content
        if (needRefresh)
        {
            // Keeps the Refresh item for expandable lists and shows a spinner deferred by
            // showRefreshProgress; otherwise the item is removed and refreshItem cleared.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefreshProgress();
        }
        else
        {
            // Remove the Refresh action
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Share text comes from the prepared service's now-playing text plus the URL of a remote item.
     * Without a prepared service it comes from the local current track, and the fallback is this
     * screen's title. The shuffle items leave handled false, so they also reach the superclass;
     * the repeat items do so only without a list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId())
        {
            case R.id.share:
            {
                String message = "";
                if (audioService != null && audioService.isPrepared())
                {
                    String itemText = audioService.getNowPlayingText();
                    if (itemText != null && itemText.length() > 0 && !itemText.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, itemText);
                    AudioItem streamItem = audioService.getCurrentItem();
                    if (streamItem != null && streamItem.isRemote()) {
                        if (message.length() > 0)
                            message += " ";
                        message += streamItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    message = formatNowPlaying(playlist.getCurrentItem());
                }

                if (message.length() == 0)
                    message = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            }

            // Saves the scroll position before expanding, so refreshList can return to it when the
            // expanded list arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                else
                    handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else
                    handled = false;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
                break;
        }
        if (handled) return true;
        return super.onOptionsItemSelected(item);
    }

	/**
	 * Managed dialog ids: onCreateDialog builds each dialog once and onPrepareDialog runs before
	 * every show, while removeDialog forces a rebuild.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Builds the info dialog around a freshly inflated trackInfoView, with OK and cancel both
     * ending showingTrackInfo. The indeterminate progress dialog's cancel ends a running task and
     * clears the pending track.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(builder.getContext().getText(R.string.track_info_dialog_title));
                dialog = builder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
            {
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For the info dialog, each of the five sections is shown only when its text is non-empty, and
     * the title falls back to track_has_no_title. For the progress dialog, a metadata task is
     * chosen by item kind; without a pending track, the progress dialog is removed on the next
     * main-thread turn.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                    View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistTitle != null)
                            artistTitle.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistView != null)
                        {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistTitle != null)
                            artistTitle.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistView != null)
                            artistView.setVisibility(View.GONE);
                    }

                    View albumTitle = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumTitle != null)
                            albumTitle.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumView != null)
                        {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumTitle != null)
                            albumTitle.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumView != null)
                            albumView.setVisibility(View.GONE);
                    }

                    View yearTitle = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearTitle != null)
                            yearTitle.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearView != null)
                        {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearTitle != null)
                            yearTitle.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearView != null)
                            yearView.setVisibility(View.GONE);
                    }

                    View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastTitle != null)
                            shoutcastTitle.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastView != null)
                        {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastTitle != null)
                            shoutcastTitle.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastView != null)
                            shoutcastView.setVisibility(View.GONE);
                    }

                    View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
						if (descriptionTitle != null)
							descriptionTitle.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionView != null)
                        {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // Set scroll position after the text has been added.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            // Posting lets the scroll happen after the new text is laid out, so
                            // the saved offset can be reached.
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
						if (descriptionTitle != null)
							descriptionTitle.setVisibility(View.GONE);
						if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
						if (descriptionView != null)
                            descriptionView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
            {
                final AudioItem item = pendingTrack;
                if (item != null)
                {
                    if (item.trackType.isLiveStream())
                    {
                        String url = item.url;
                        // For example, when a stream's load failed, lastBadHtml holds its URL, so
                        // the next request skips the network and shows the title with no status
                        // block.
                        if (isNewTrackInfo(url))
                        {
                            pendingTrack = item;
                            AsyncTaskCompletionListener listener = new AsyncTaskCompletionListener() {

                                @Override
                                public void onTaskComplete(boolean success, boolean cancelled, Object result) {
                                    if (cancelled)
                                        return;
                                    // A failure still shows whatever result arrived; the URL is
                                    // only recorded so the next request skips the load.
                                    if (!success)
                                        lastBadHtml = item.url;
                                    showTrackInfo(item, result instanceof TrackDetails ? (TrackDetails) result : null);
                                }
                            };

                            MetadataLoadTask metadataTask = new MetadataLoadTask(listener);
                            infoTask = metadataTask;
                            metadataTask.execute(new String[]{url});
                        }
                        else
                        {
                            showTrackInfo(item, TrackDetails.empty());
                        }
                    }
                    else
                    {
                        pendingTrack = item;

                        AsyncTaskCompletionListener listener = new AsyncTaskCompletionListener() {

                            @Override
                            public void onTaskComplete(boolean success, boolean cancelled, Object result) {
                                if (cancelled)
                                    return;
                                infoTask = null;
                                pendingTrack = null;
                                // Uses the task's AudioItem result when there is one and falls
                                // back to the row's own metadata otherwise.
                                final AudioItem info = result instanceof AudioItem ? (AudioItem) result : item;
                                if (uiHandler != null)
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showItemTrackInfo(info);
                                        }
                                    });
                            }
                        };

                        if (item.isAsset())
                        {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            infoTask = assetTask;
                            try
                            {
                                String fileUri = item.url;
                                // Asset URLs are relative to the list folder; for example, folder
                                // "music" and URL "a.mp3" open "music/a.mp3".
                                String folder = playlist.folder;
                                if (folder != null && !("".equals(folder)))
                                    fileUri = folder + "/" + fileUri;
                                // openFd throws IOException for an asset it cannot open as a file
                                // descriptor, such as a compressed one. The catch then shows the
                                // item's own metadata instead.
                                AssetFileDescriptor afd = getAssets().openFd(fileUri);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException ex) {
                                ex.printStackTrace();
                                infoTask = null;
                                pendingTrack = null;
                                if (uiHandler != null)
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showItemTrackInfo(item);
                                        }
                                    });
                            }
                        }
                        else
                        {
                            // Other tracks are read by URL through RemoteMetadataTask, which
                            // reports to the same listener.
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{item.url});
                        }
                    }
                }
                else if (uiHandler != null)
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                break;
            }
            default:
                break;
        }
    }

    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;

    /**
     * One day in milliseconds, 86,400,000, used as the playlist load age limit.
     */
    static final long ONE_DAY = 24 * 60 * 60 * 1000;

	/**
	 * Interval between progress polls and before the first poll after updatePlaybackUi.
	 */
	private static final long POSITION_UPDATE_PERIOD_MILLISECS = 1000;
}
