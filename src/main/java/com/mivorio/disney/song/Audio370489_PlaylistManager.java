/*
 * Runs playlist load, expand and save requests on the service's worker thread, one at a time, each
 * chosen by the action string of the incoming intent. Load, expand and save each record their
 * progress in a status kept both in a field and in shared preferences, so the static query methods
 * can read it from any component with a context. Results go out as local broadcasts carrying the
 * file name, the playlist id or the status. The loaded or expanded playlist sits in a static field
 * that outlives a single service instance and is the input for expand and save. A CANCEL intent
 * takes effect in onStartCommand on the main thread, and onDestroy also cancels tasks still
 * pending or running.
 */
package com.mivorio.disney.song;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio370489_PlaylistManager extends IntentService {
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile.
     * Once true it stays true for this instance, so a later load or expand handled by the same
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Last status set by this instance. onDestroy reads it to leave a save alone, and
     * broadcastError sends its name. It is UNKNOWN until a request sets it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Task of the current load or save, replaced by each one. It is volatile so the main thread's
     * cancel marks the same task the worker is using.
     */
    private volatile Playlist.FileTask fileTask;
    private volatile Playlist.Expander expandTask;
    /**
     * Static, so the playlist survives between service instances within one process. A new process
     * starts with null.
     */
    private static Playlist currentPlaylist;
    /**
     * Intent actions dispatched in onHandleIntent. CANCEL is also checked earlier, in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.disney.song.Audio370489.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.disney.song.Audio370489.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.disney.song.Audio370489.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.disney.song.Audio370489.PlaylistManager.action.EXPAND";
    /**
     * Prefix shared by the action and broadcast names. getActionPrefix returns it with a trailing
     * dot.
     */
    private static final String BASE = "com.mivorio.disney.song.Audio370489.PlaylistManager";
    private static final String BROADCAST_ERROR = "com.mivorio.disney.song.Audio370489.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.disney.song.Audio370489.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.disney.song.Audio370489.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.disney.song.Audio370489.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.disney.song.Audio370489.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Extra keys use a different prefix from the actions, so they do not begin with
     * getActionPrefix.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.disney.song.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.disney.song.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.disney.song.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.disney.song.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.disney.song.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.disney.song.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.disney.song.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.disney.song.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.disney.song.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String SHARED_PREFS = "com.mivorio.disney.song.Audio370489.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Used only when a LOAD intent carries no max-age extra: 86400000 ms is 24 hours.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    /**
     * Sent by buildLoadIntent. A max age of zero turns off the age check in loadPlaylist, so a
     * stored playlist counts as fresh however old it is.
     */
    private static final long DEFAULT_MAX_AGE_OVERRIDE_MILLISECS = 0L;

    /**
     * IntentService names its worker thread from this string.
     */
    public Audio370489_PlaylistManager() {
        super("Audio370489_PlaylistManager");
    }

    /**
     * Builds a LOAD request for the given file, which is handled on the worker thread once sent
     * with startService.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio370489_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_OVERRIDE_MILLISECS);
        return intent;
    }

    /**
     * Reads fileName through a new FileTask and returns a Playlist only when the read finished,
     * was not cancelled and is fresh enough; otherwise it returns null and leaves the reason in
     * status. On success it also hands the playlist to AudioService. Example: with timestamp 10000
     * and now 40000 the age is 30000, so maxAgeMillis 20000 gives STALE and 0 gives FRESH.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist result = null;
        // The load runs through fileTask so a cancel from onStartCommand or onDestroy can reach
        // it.
        fileTask = new Playlist.FileTask();
        boolean loaded = true;
        if (fileTask != null) {
            try {
                // Taken before the read, so the time spent reading does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                this.fileTask.load(this, fileName);
                // A cancelled or failed load returns null. A cancelled one leaves the status as the
                // caller set it; a failed one is an error.
                if (fileTask.isCancelled() || fileTask.state == Playlist.FileTask.State.FAILED) {
                    loaded = false;
                }

                if (fileTask.state == Playlist.FileTask.State.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                if (loaded) {
                    long age = now - fileTask.timestamp;
                    // A negative age means the stored timestamp is later than now. When an age
                    // limit is set, this also counts as stale.
                    if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = new Playlist(fileTask, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the status last committed by setStatus. It is UNKNOWN when none has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Every action and broadcast name of this service begins with this prefix, so receivers can
     * match on it.
     */
    public static String getActionPrefix() {
        return BASE + ".";
    }

    /**
     * Replaces the playlist that the next expand or save works on. It is not persisted.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a load or an expansion of this process's playlist is under way: its result
     * reaches the screen as a broadcast. A status left by a process that has gone does not count.
     */
    static boolean hasPlaylist(ContextWrapper wrapper) {
        return currentPlaylist != null && isLoadingOrExpanding(wrapper);
    }

    static boolean isSaved(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.SAVED;
    }

    /**
     * Reads shared preferences, so it sees a status that the worker thread has just committed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Writes playlist to the app's private file fileName, replacing its contents, and broadcasts
     * PLAYLIST_SAVED with the name. A null playlist, a null or empty name, or any IOException ends
     * in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, final String fileName) {
        if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        fileTask = new Playlist.FileTask(playlist);
        if (fileTask == null) {
            return;
        }

        try {
            // The state moves from RUNNING to FINISHED or FAILED. The cancel paths in
            // onStartCommand and onDestroy also write it.
            fileTask.state = Playlist.FileTask.State.RUNNING;

            DataOutputStream outStream = null;
            try {
                outStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)));
                fileTask.write(outStream);
                fileTask.state = Playlist.FileTask.State.FINISHED;
            } catch (IOException e) {
                fileTask.state = Playlist.FileTask.State.FAILED;
                // Rethrown after marking the task failed, so the outer catch sets ERROR_SAVING.
                // The finally block still closes the stream first.
                throw e;
            } finally {
                // outStream stays null when openFileOutput itself failed, and then there is
                // nothing to flush or close.
                if (outStream != null) {
                    outStream.flush();
                    outStream.close();
                }
            }

            // Reached only when the write, flush and close all succeeded.
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra(EXTRA_FILENAME, fileName);

            broadcaster.sendBroadcast(intent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached only through the outer catch, since the success path returns.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Stores status both in the field and in shared preferences. commit writes synchronously, so a
     * readStatus right afterwards sees the new value. It must run before broadcastError, which
     * sends the field's name.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREF_STATUS, status.name());
                edit.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR with the current status name, which tells receivers which step failed
     * or was cancelled. The file name and the playlist id are added only when given.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because load, expand and save all send their
        // results through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The file task is left alone while status is SAVING, so a write in progress runs to its
        // end. Otherwise a pending or running task is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (fileTask != null) {
                if ((fileTask.state == Playlist.FileTask.State.PENDING)
                        || (fileTask.state == Playlist.FileTask.State.RUNNING)) {
                    fileTask.state = Playlist.FileTask.State.CANCELLED;
                }

            }
        }

        // The expander is cancelled whatever the status, but only if it has not yet finished or
        // failed.
        if (expandTask != null) {
            if ((expandTask.state == Playlist.Expander.State.PENDING)
                    || (expandTask.state == Playlist.Expander.State.RUNNING)) {
                expandTask.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent joins the worker's queue, so a cancel reaches
        // a request already being handled instead of waiting behind it.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (fileTask != null) {
                fileTask.state = Playlist.FileTask.State.CANCELLED;
            }

            if (expandTask != null) {
                expandTask.cancel();
            }

            stopSelf();
        }

        // The cancel intent is still passed on, so it is queued too, and onHandleIntent then
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before validation, so isLoadingOrExpanding reports true as
                // soon as the request starts.
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A LOAD intent without the extra gets the 24-hour limit. buildLoadIntent always
                // sets zero.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if ((fileName == null) || ("".equals(fileName))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
                // A cancel flag on the service or on either task sends the cancelled error
                // instead, even when the load itself completed.
                if (!(cancelled || (fileTask != null && fileTask.isCancelled())
                        || (expandTask != null && expandTask.isCancelled()))) {

                    if (loadedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // currentPlaylist is set here and not in loadPlaylist, so a cancelled load
                        // does not replace it.
                        currentPlaylist = loadedPlaylist;
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcaster.sendBroadcast(broadcast);
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, fileName);

                        broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    // The error broadcast carries CANCELLED_LOADING as its status.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expands the current playlist with tracks from four string-array resources whose
                // ids arrive as intent extras.
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local, so a setCurrentPlaylist call during the expansion does
                // not change which playlist is expanded.
                final Playlist original = currentPlaylist;
                Playlist expanded = null;
                if (original != null) {
                    String originalId = original.id;

                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when the flag is set and the name is not empty. A null
                    // name with the flag set still passes here and makes savePlaylist report
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the original's id and name and copies its
                            // settings, metadata, options and extras before adding the new tracks.
                            expandTask = new Playlist.Expander(original.id, original.name);
                            if (expandTask != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descResId);
                                final String[] trackTypes = resources.getStringArray(typesResId);

                                expandTask.settings = original.settings;
                                expandTask.metadata = original.metadata;
                                expandTask.options = original.options;
                                expandTask.extras = original.extras;

                                expanded = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
                            }

                        }
                    }

                    // Checked before the result, so a cancel during build is reported as
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalId);
                        return;
                    }

                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told with the original playlist before currentPlaylist
                        // switches to the expanded one.
                        AudioService.onPlaylistExpanded(original);
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = expanded;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcaster.sendBroadcast(broadcast);

                        // A save after expanding moves the stored status on from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING, with its own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalId);
                    }
                } else {
                    // There is no current playlist in this process, so the error broadcast has
                    // neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored before the checks in savePlaylist, which replace it with
                // ERROR_SAVING when the playlist or the name is missing.
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist the last load, expand or setCurrentPlaylist left. A null
                // playlist gives ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

}
