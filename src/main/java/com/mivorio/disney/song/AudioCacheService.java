/*
 * Keeps one audio cache map in an Android service and drives other services around it:
 * AudioCacheLoader and AudioCacheSaver read and write cache files, FileDownloader fetches audio,
 * AudioCacheUpdater records downloads for a different cache file, and FileDeleteTask removes
 * files. Requests come as intents to onStartCommand or as direct calls through the binder. Results
 * come back as local broadcasts to four inner receivers registered in onCreate, which update the
 * current map and re-announce outcomes as this service's own broadcasts. A static registry shares
 * maps by file name, changeTime against saveTime marks unsaved changes, and a download counter
 * decides when the service holds the foreground.
 */
package com.mivorio.disney.song;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheServiceApi {
	/**
	 * Name of the private preferences file that holds the "notfound_" flags written by
	 * markNotFound and read by isNotFound.
	 */
	private static final String PREFS_NAME = "AudioCacheService";
	/**
	 * Used both for the notification channel created in onCreate on API 26 and up and for the
	 * download notification builder, so the two must stay equal.
	 */
	private static final String DOWNLOAD_NOTIFICATION_CHANNEL_ID = "audio_cache";

	/**
	 * onStartCommand does nothing for this action; sending it only starts the service or keeps it
	 * started.
	 */
	static final String ACTION_START =
		"com.mivorio.disney.song.AudioCache.action.START";
	static final String ACTION_SAVE_CACHE =
		"com.mivorio.disney.song.AudioCache.action.SAVE_CACHE";
	static final String ACTION_LOAD_CACHE =
		"com.mivorio.disney.song.AudioCache.action.LOAD_CACHE";
	/**
	 * Accepted by onStartCommand but has no effect there.
	 */
	static final String ACTION_SET_ITEM =
		"com.mivorio.disney.song.AudioCache.action.SET_ITEM";
	static final String ACTION_DOWNLOAD =
		"com.mivorio.disney.song.AudioCache.action.DOWNLOAD";
	static final String ACTION_DELETE =
		"com.mivorio.disney.song.AudioCache.action.DELETE";

	/**
	 * Carries a cache file name in incoming save and load requests, in requests to the saver and
	 * loader, and in the results they broadcast back.
	 */
	static final String EXTRA_FILENAME =
		"com.mivorio.disney.song.extra.FILENAME";
	/**
	 * When true, a save request is acted on only if hasChanged reports changes newer than the last
	 * save.
	 */
	static final String EXTRA_ONLY_IF_CHANGED =
		"com.mivorio.disney.song.extra.ONLY_IF_CHANGED";

	/**
	 * Outgoing results go through LocalBroadcastManager, so only receivers in this app process see
	 * them.
	 */
	static final String BROADCAST_MESSAGE_SAVED =
		"com.mivorio.disney.song.AudioCache.broadcast.SAVED";
	static final String BROADCAST_MESSAGE_LOADED =
		"com.mivorio.disney.song.AudioCache.broadcast.LOADED";
	static final String BROADCAST_MESSAGE_CANCELLED =
		"com.mivorio.disney.song.AudioCache.broadcast.CANCELLED";
	static final String BROADCAST_MESSAGE_ERROR =
		"com.mivorio.disney.song.AudioCache.broadcast.ERROR";
	static final String BROADCAST_MESSAGE_DOWNLOADED =
		"com.mivorio.disney.song.AudioCache.broadcast.DOWNLOADED";
	static final String BROADCAST_MESSAGE_DOWNLOADING =
		"com.mivorio.disney.song.AudioCache.broadcast.DOWNLOADING";
	static final String BROADCAST_MESSAGE_ALREADY_IN_CACHE =
		"com.mivorio.disney.song.AudioCache.broadcast.ALREADY_IN_CACHE";
	static final String BROADCAST_MESSAGE_STATUS_CHANGE =
		"com.mivorio.disney.song.AudioCache.broadcast.STATUS_CHANGE";
	static final String BROADCAST_MESSAGE_DELETED =
		"com.mivorio.disney.song.AudioCache.broadcast.DELETED";

	/**
	 * Key of a cache item: the remote URI string, used in download, delete and status broadcasts.
	 */
	static final String EXTRA_FROM_URI =
		"com.mivorio.disney.song.extra.FROM_URI";
	static final String EXTRA_TO_PATH =
		"com.mivorio.disney.song.extra.TO_PATH";
	static final String EXTRA_STATUS =
		"com.mivorio.disney.song.extra.STATUS";
	static final String EXTRA_FILE =
		"com.mivorio.disney.song.extra.FILE";
	static final String EXTRA_ERROR_MESSAGE =
		"com.mivorio.disney.song.extra.ERROR_MESSAGE";
	/**
	 * Read from loader results; when true, the loaded file is folded into the current map by
	 * mergeAndDelete instead of being selected.
	 */
	static final String EXTRA_MERGE_AND_DELETE =
		"com.mivorio.disney.song.extra.MERGE_AND_DELETE";
	/**
	 * Sent to FileDownloader with each download so its results can be matched to the cache file
	 * that was current when the download began.
	 */
	static final String EXTRA_AUDIO_CACHE_FILENAME =
		"com.mivorio.disney.song.extra.AUDIO_CACHE_FILENAME";
	static final String EXTRA_AUTOPLAY =
		"com.mivorio.disney.song.extra.AUTOPLAY";
	/**
	 * PendingIntent fired after a download finishes when EXTRA_AUTOPLAY is true.
	 */
	static final String EXTRA_AUTOPLAY_INTENT =
		"com.mivorio.disney.song.extra.AUTOPLAY_INTENT";

	/**
	 * Static, so it outlives any one service instance; created lazily by registerMap and a
	 * ConcurrentHashMap, so lookups from other threads see complete entries.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;
	/**
	 * Name of the cache file that currentMap belongs to; empty until selectFile sets it, and the
	 * fallback name for save and load requests that carry none.
	 */
	String currentFile = "";

	/**
	 * Turns the map's delete results into this service's DELETED broadcast or an ERROR broadcast
	 * whose message names the target path.
	 */
	private AudioCacheMap.MapListener mapListener =
		new AudioCacheMap.MapListener() {
		@Override
		public final void onDeleteResult(final String from, final String to,
			final boolean success) {
			if (success) {
				broadcastDeleted(from, to);
			}
			else {
				broadcastFailure(from,
					getString(R.string.unable_to_delete_file, to));
			}
		}
	};

	/**
	 * Built at construction; onCreate replaces it only when it is null or the EMPTY sentinel.
	 */
	AudioCacheMap currentMap = new AudioCacheMap(mapListener);

	/**
	 * Timestamps in milliseconds: saveTime is set when the saver reports SAVED for savingFile,
	 * changeTime on every item status change and after a load. Example: changeTime 5000 and
	 * saveTime 4000 means unsaved changes.
	 */
	private long saveTime;
	private long changeTime;
	LocalBroadcastManager localBroadcaster;
	/**
	 * savingFile and loadingFile hold the file whose save or load is running, so a second request
	 * for the same file is dropped until the matching result clears them to empty.
	 */
	private String savingFile;
	private String loadingFile;
	/**
	 * A file waiting to be loaded; each saver result and the loader start for that same file clear
	 * it.
	 */
	private String queuedFile = "";
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Receives each item status change after the STATUS_CHANGE broadcast, when non-null.
	 */
	private CacheServiceApi.StatusListener externalListener;
	/**
	 * Number of downloads holding the service in the foreground; the code resets it to zero
	 * whenever it falls to zero or below.
	 */
	private int activeDownloads;
	/**
	 * URIs handed to FileDownloader or reported as downloading; set to null when it empties, and
	 * isPending treats null as empty.
	 */
	private Set<String> pendingDownloads;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	/**
	 * An empty or null file name does nothing; a null map removes the file's entry rather than
	 * storing null, which ConcurrentHashMap would reject.
	 */
	public static void registerMap(final String file, final AudioCacheMap map) {
		if (file != null && file.length() > 0) {
			if (AudioCacheService.cacheRegistry == null) {
				AudioCacheService.cacheRegistry =
					new ConcurrentHashMap<>();
			}

			if (AudioCacheService.cacheRegistry != null) {
				if (map != null) {
					AudioCacheService.cacheRegistry.put(file, map);
				}
				else {
					AudioCacheService.cacheRegistry.remove(file);
				}
			}
		}
	}

	/**
	 * Returns the stored flag for this name, or false when the name is empty or the flag was never
	 * written.
	 */
	static final boolean isNotFound(final Context context,
		final String filename) {
		boolean result = false;
		if (filename.length() > 0) {
			final SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
			if (prefs != null) {
				result = prefs.getBoolean("notfound_" + filename, false);
			}
		}
		return result;
	}

	/**
	 * apply() commits to memory at once and writes to disk in the background; a null or empty name
	 * is ignored.
	 */
	private static final void markNotFound(final Context context,
		final String filename) {
		if (filename != null && filename.length() > 0) {
			final SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Saves the current map under currentFile only when it changed since the last save; startSave
	 * still skips it if that file is already being saved.
	 */
	private void saveIfChanged() {
		if (hasChanged()) {
			startSave(currentFile, currentMap);
		}
	}

	/**
	 * A strict comparison: equal timestamps count as saved.
	 */
	private boolean hasChanged() {
		return changeTime > saveTime;
	}

	/**
	 * Returns null when the name is empty or no map has been registered yet, since the registry is
	 * created on first registration.
	 */
	public static AudioCacheMap getCacheMap(final String file) {
		AudioCacheMap result = null;
		if (file != null && file.length() > 0 &&
			AudioCacheService.cacheRegistry != null) {
			result = AudioCacheService.cacheRegistry.get(file);
		}
		return result;
	}

	/**
	 * Folds the map registered under another file into the service: it takes over that map's
	 * listeners, merges the current map into it, makes it current under currentFile, deletes the
	 * other file on disk, flags it not found and drops its registry entry. Returns false, changing
	 * nothing, when the name is empty, equals currentFile or has no registered map.
	 */
	private boolean mergeAndDelete(final String file) {
		boolean result = false;
		if (file != null && file.length() > 0 && !file.equals(currentFile)) {
			final AudioCacheMap otherMap = getCacheMap(file);
			if (otherMap != null) {
				otherMap.mapListener = mapListener;
				otherMap.statusListener = itemListener;

				// Skips the merge when both names point at the same map, which would merge a map
				// into itself.
				if (otherMap != currentMap && currentMap != null) {
					otherMap.merge(currentMap);
				}

				currentMap = otherMap;
				// Registering under currentFile first keeps the adopted map reachable once the
				// entry for the other file is removed below.
				AudioCacheService.registerMap(currentFile, currentMap);

				// getFileStreamPath resolves the name inside the app's private files directory.
				final File otherFile = getFileStreamPath(file);
				final String filePath = otherFile.getAbsolutePath();

				if (otherFile.exists()) {
					final FileDeleteTask fileDeleteTask =
						new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
							@Override
							public final void onResult(final boolean success) {
							}
						});

					// The deletion runs asynchronously and its result is ignored.
					fileDeleteTask.execute(new String[] {filePath});
				}

				// Later isNotFound calls for this file return true.
				markNotFound(this, file);

				AudioCacheService.registerMap(file, null);

				result = true;
			}
		}
		return result;
	}

	/**
	 * Built once and reused, so the download start and each progress update change the same
	 * notification; callers set the content text each time, which replaces any earlier file name.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder =
				new NotificationCompat.Builder(getApplicationContext(),
					DOWNLOAD_NOTIFICATION_CHANNEL_ID)
				.
				setContentTitle(getString(R.string.status_downloading)).
				setCategory(Notification.CATEGORY_SERVICE).
				setSmallIcon(android.R.drawable.stat_sys_download).
				setTicker("").
				setOnlyAlertOnce(true).
				setOngoing(true).
				setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * A set, so tracking the same URI twice keeps a single entry and one later removal clears it.
	 */
	private void trackDownload(final String uriString) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}

		pendingDownloads.add(uriString);
	}

	/**
	 * Returns the part after the last '/', or after the last '\' only when there is no '/'.
	 * Examples: "music/a.mp3" gives "a.mp3", "C:\m\a.mp3" gives "a.mp3", "dir/" gives "" and null
	 * gives "".
	 */
	private final static String fileName(final String path) {
		String result = path;
		if (result == null) {
			result = "";
		}
		else {
			int pos = result.lastIndexOf('/');

			if (pos < 0) {
				pos = result.lastIndexOf('\\');
			}

			if (pos >= 0) {
				pos += 1;
				result = result.substring(pos);
			}
		}
		return result;
	}

	/**
	 * Attached to each map the service adopts; every status change marks the cache as changed,
	 * broadcasts STATUS_CHANGE with the enum name and URI, then forwards to externalListener.
	 */
	private CacheServiceApi.StatusListener itemListener =
		new CacheServiceApi.StatusListener() {
		@Override
		public final void onStatusChanged(final String uri,
			final CacheItem.CacheStatus status) {
			changeTime = System.currentTimeMillis();
			final Intent intent = new Intent();

			intent.setAction(BROADCAST_MESSAGE_STATUS_CHANGE);
			intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILE, uri);

			localBroadcaster.sendBroadcast(intent);

			if (externalListener != null) {
				externalListener.onStatusChanged(uri, status);
			}
		}
	};

	/**
	 * Starts AudioCacheSaver for a file unless the name is empty, the map is null or that same
	 * file is already being saved.
	 */
	private final void startSave(final String file,
		final AudioCacheMap cacheMap) {
		if (file != null && file.length() > 0 && cacheMap != null &&
			!file.equals(savingFile)) {
			final Intent intent =
				new Intent(this, AudioCacheSaver.class);

			// make sure the local map is registered
			AudioCacheService.registerMap(file, cacheMap);

			intent.putExtra(EXTRA_FILENAME, file);

			// Set before starting the saver, so a repeated request is dropped until the saver
			// receiver clears it.
			savingFile = file;

			// startForegroundService is used because the service may be started from the
			// background; on API 26 and up the started service has to call startForeground soon
			// after.
			ContextCompat.startForegroundService(
				this, intent);
		}
	}

	/**
	 * Sends ERROR with a message and the affected file or URI.
	 */
	void broadcastFailure(final String file, final String message) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_MESSAGE_ERROR);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(EXTRA_FILE, file);
		localBroadcaster.sendBroadcast(intent);
	}

	/**
	 * Sends DELETED with the item's URI and the path of the removed file.
	 */
	void broadcastDeleted(final String fromFile,
		final String toPath) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_MESSAGE_DELETED);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromFile);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcaster.sendBroadcast(intent);
	}

	/**
	 * Null-safe: a null set or null item gives false.
	 */
	boolean isPending(final String item) {
		return pendingDownloads != null && item != null &&
			pendingDownloads.contains(item);
	}

	@Override
	public IBinder onBind(final Intent intent) {
		// Each bind returns a new binder that wraps this service instance.
		return new ServiceBinder<>(this);
	}

	/**
	 * Sets up shared helpers, the notification channel, the current map and the four receivers;
	 * each receiver is registered only if not already present.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		NetworkGate.init(this);
		AudioCacheMap.init(this);

		localBroadcaster = LocalBroadcastManager.getInstance(this);

		notificationManager =
			(NotificationManager)
				getSystemService(NOTIFICATION_SERVICE);

		// Notification channels exist from API 26; the low-importance, no-badge, no-light,
		// no-vibration channel keeps download progress quiet and hidden on the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationChannel
				notificationChannel =
				new NotificationChannel(DOWNLOAD_NOTIFICATION_CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(
				Notification.VISIBILITY_SECRET);

			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);

			notificationManager.createNotificationChannel(notificationChannel);
		}

		// The map can be null or the EMPTY sentinel here, in which case a fresh map with the
		// delete listener takes its place.
		if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
			currentMap = new AudioCacheMap(mapListener);
		}

		// Without this listener, status changes would neither mark the cache changed nor be
		// broadcast.
		currentMap.statusListener = itemListener;

		if (downloaderReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.mivorio.disney.song.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.disney.song.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.disney.song.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.disney.song.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.disney.song.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcaster.registerReceiver(downloaderReceiver, filter);
			}
		}

		// savingFile and loadingFile are reset along with registration so a stale name cannot
		// block the first save or load.
		if (saverReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.mivorio.disney.song.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.disney.song.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.disney.song.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcaster.registerReceiver(saverReceiver, filter);
				savingFile = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.mivorio.disney.song.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.disney.song.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.disney.song.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.disney.song.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcaster.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}

		// Listens for the outcome of downloads that were passed to AudioCacheUpdater for another
		// cache file.
		if (updaterReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.mivorio.disney.song.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.disney.song.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.disney.song.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcaster.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * Unregisters receivers first so no result can touch state while it is torn down.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			localBroadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}

		if (loaderReceiver != null) {
			localBroadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}

		if (updaterReceiver != null) {
			localBroadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Must run before currentMap is cleared; savingFile was reset to empty above, so the final
		// save is not blocked by a save still marked as running.
		saveIfChanged();

		// The map may stay in the static registry, so its listeners are detached to stop it
		// calling back into this destroyed service.
		if (currentMap != null) {
			currentMap.statusListener = null;
			currentMap.mapListener = null;
		}

		currentMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Dispatches on the intent action; save and load fall back to currentFile when the intent
	 * names no file, and any other action is ignored.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
		final int startId) {
		final String action = intent.getAction();

		if (action.equals(ACTION_START)) {
			// nothing to do
		}
		else if (action.equals(ACTION_SAVE_CACHE)) {
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			if ((fileName == null || fileName.length() == 0) && currentFile != null &&
				currentFile.length() > 0) {
				fileName = currentFile;
			}

			final boolean onlyIfChanged =
				intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			// Without EXTRA_ONLY_IF_CHANGED, a save is requested even when nothing changed.
			if (!onlyIfChanged || hasChanged()) {
				save(fileName);
			}
		}
		else if (action.equals(ACTION_LOAD_CACHE)) {
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			if ((fileName == null || fileName.length() == 0) && currentFile != null &&
				currentFile.length() > 0) {
				fileName = currentFile;
			}

			loadFile(fileName);
		}
		else if (action.equals(ACTION_SET_ITEM)) {

		}
		else if (action.equals(ACTION_DOWNLOAD)) {
			// The overwrite flag comes from the OVERWRITE extra and defaults to false.
			download(intent.getStringExtra(EXTRA_FROM_URI),
				intent.getBooleanExtra("com.mivorio.disney.song.extra.OVERWRITE", false),
				intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
				intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
		}
		else if (action.equals(ACTION_DELETE)) {
			delete(intent.getStringExtra(EXTRA_FROM_URI));
		}

		// If we get killed after returning from here, don't restart
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(final Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Returning true asks the platform to call onRebind when a client binds again.
	 */
	@Override
	public boolean onUnbind(final Intent intent) {
		return true;
	}

	/**
	 * Saves the current map under the given name; startSave drops empty names.
	 */
	void save(final String file) {
		startSave(file, currentMap);
	}

	/**
	 * These setters pass through to the current map and do nothing once onDestroy has set it to
	 * null.
	 */
	public final void setProgress(final String uri, final int status) {
		if (currentMap != null) {
			currentMap.setProgress(uri, status);
		}
	}

	public final void setStatus(final String uri,
		final CacheItem.CacheStatus status) {
		if (currentMap != null) {
			currentMap.setStatus(uri, status);
		}
	}

	public final void setMerged(final String uri, final boolean merged) {
		if (currentMap != null) {
			currentMap.setMerged(uri, merged);
		}
	}

	public final void setCached(final String uri, final boolean cached) {
		if (currentMap != null) {
			currentMap.setCached(uri, cached);
		}
	}

	/**
	 * Sends DOWNLOADED with the source URI and the local path of the file.
	 */
	void broadcastDownloaded(final String fromFile,
		final String toPath) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_MESSAGE_DOWNLOADED);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromFile);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcaster.sendBroadcast(intent);
	}

	/**
	 * Makes a file current. With no registered map, an empty map is registered and a load started;
	 * the loader's LOADED result then calls back here and finds that map. With a registered map,
	 * the service adopts it and, when merge is true, first merges the current map's items into it.
	 */
	void selectFile(final String file, final boolean merge) {
		final AudioCacheMap newMap = getCacheMap(file);

		if (newMap == null) {
			currentMap = new AudioCacheMap(mapListener);
			currentMap.statusListener = itemListener;
			AudioCacheService.registerMap(file, currentMap);
			loadFile(file);
		}
		else {
			newMap.mapListener = mapListener;
			newMap.statusListener = itemListener;

			if (merge && currentMap != null && newMap != currentMap) {
				newMap.merge(currentMap);
			}

			currentMap = newMap;
		}

		// Set after loadFile, which works from its argument, so the LOADED result compares against
		// the new name.
		currentFile = file;
	}

	/**
	 * Queues a download for a URI or reports it already cached. Returns true when the URI is
	 * already pending, a cached file exists, or the request went to FileDownloader; false when
	 * there is no map, the URI is empty or NetworkGate reports no network.
	 */
	public final boolean download(final String uriString, final boolean overwrite,
		final boolean autoplay, final PendingIntent autoplayIntent) {
		boolean result = false;

		// An already pending URI returns at once without touching the counter or the notification.
		if (isPending(uriString)) {
			result = true;
		}
		else {
			// start in the foreground at download start
			final Notification notification =
				getNotificationBuilder().setContentText("").build();

			// activeDownloads goes up before startForeground. Result broadcasts for counted
			// downloads bring it back down; a request not handed to FileDownloader does at the end.
			activeDownloads++;
			startForeground(R.id.audio_download_notification, notification);

			if (currentMap != null) {
				if (uriString != null && uriString.length() > 0) {
					boolean needDownload = true;
					// With overwrite true, an existing cached file is ignored and downloaded
					// again.
					if (!overwrite && currentMap.isCached(uriString)) {
						final String filePath = currentMap.getPath(uriString);
						final File existing = new File(filePath);
						if (existing.exists()) {
							// A cached item whose file still exists is marked READY and announced
							// as ALREADY_IN_CACHE instead of being downloaded.
							currentMap.setStatus(uriString, CacheItem.CacheStatus.READY);

							final Intent preExisting =
								new Intent();
							preExisting.setAction(
								AudioCacheService.BROADCAST_MESSAGE_ALREADY_IN_CACHE);
							preExisting.addCategory(
								android.content.Intent.CATEGORY_DEFAULT);

							preExisting.putExtra(
								AudioCacheService.EXTRA_FROM_URI,
								uriString);
							preExisting.putExtra(
								AudioCacheService.EXTRA_TO_PATH,
								filePath);

							localBroadcaster.sendBroadcast(
								preExisting);

							result = true;
							needDownload = false;
						}
					}

					if (needDownload) {
						if (NetworkGate.isAvailable()) {
							currentMap.setStatus(uriString, CacheItem.CacheStatus.QUEUED);

							// The directory is created before makePath builds a path inside it;
							// the result of mkdirs is not checked.
							new File(currentMap.getDirectory()).mkdirs();
							final String path = currentMap.makePath(uriString);

							// The path is stored in the map before the download starts, so the
							// DOWNLOADING and DOWNLOADED results find it there.
							currentMap.setPath(uriString, path);

							final Intent intent = new Intent(this, FileDownloader.class);

							intent.putExtra(EXTRA_FROM_URI, uriString);
							intent.putExtra(EXTRA_TO_PATH,
								currentMap.getPath(uriString));
							intent.putExtra("com.mivorio.disney.song.extra.ACCEPT_HEADER",
								"audio/*");
							intent.putExtra(EXTRA_AUTOPLAY,
								autoplay);
							intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME,
								currentFile);
							intent.putExtra("com.mivorio.disney.song.extra.TIMESTAMP",
								System.currentTimeMillis());

							if (autoplayIntent != null) {
								intent.putExtra(EXTRA_AUTOPLAY_INTENT,
									autoplayIntent);
							}

							intent.putExtra(
								"com.mivorio.disney.song.extra.OVERWRITE", false);
							final ArrayList <String> unacceptableTypes =
								new ArrayList<String>();

							unacceptableTypes.add("text/html");
							intent.putStringArrayListExtra(
								"com.mivorio.disney.song.extra.UNACCEPTABLE_MIME_TYPES",
								unacceptableTypes);

							// hand the download to FileDownloader
							startService(intent);

							// Tracked after the service is started; the final check below relies
							// on this entry to keep the counter raised.
							trackDownload(uriString);

							result = true;
						}
					}
				}
			}

			// Covers each case where no download was handed on: cached file, no network, empty URI
			// or no map. Example: with no other downloads the counter goes 0 to 1 and back to 0,
			// so the map is saved if changed and the notification is removed.
			if (!isPending(uriString)) {
				activeDownloads--;

				// switch to the background when no download was started
				if (activeDownloads <= 0) {
					activeDownloads = 0;
					saveIfChanged();
					stopForeground(true);
				}
			}
		}
		return result;
	}

	/**
	 * Download without overwrite or autoplay.
	 */
	public final boolean downloadQuiet(final String uriString) {
		return download(uriString, false, false, null);
	}

	/**
	 * Starts AudioCacheLoader unless the name is empty or that file is already loading;
	 * loadingFile is cleared by the loader receiver.
	 */
	void loadFile(final String fileName) {
		if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile)) {
			final Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, fileName);
			loadingFile = fileName;
			startService(intent);
			// A queued file that is now loading no longer needs to wait for a save to end.
			if (fileName.equals(queuedFile)) {
				queuedFile = "";
			}
		}
	}

	/**
	 * Removes the downloaded file of a cached item. Returns true whenever the item is cached,
	 * including when it has no path or the file is already gone; false when there is no map, the
	 * URI is empty, NetworkGate reports no network or the item is not cached.
	 */
	public final boolean delete(final String uriString) {
		boolean result = false;
		if (currentMap != null && uriString != null && uriString.length() > 0 &&
			NetworkGate.isAvailable()) {
			if (currentMap.isCached(uriString)) {
				final String filePath = currentMap.getPath(uriString);
				if (filePath != null && filePath.length() > 0) {
					final File existing = new File(filePath);
					if (existing.exists()) {
						final FileDeleteTask fileDeleteTask =
							new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
								@Override
								public final void onResult(final boolean success) {
									// Runs when the asynchronous delete ends: success marks the
									// item uncached and READY and broadcasts DELETED; failure
									// broadcasts ERROR naming the path.
									if (success) {
										currentMap.setCached(uriString, false);
										currentMap.setStatus(uriString, CacheItem.CacheStatus.READY);
										broadcastDeleted(uriString, filePath);
									}
									else {
										broadcastFailure(uriString,
											getString(R.string.unable_to_delete_file, filePath));
									}
								}
							});

						fileDeleteTask.execute(new String[] {filePath});
					}
					else {
						// The file is already gone, so the item is only marked uncached and READY,
						// with no broadcast.
						currentMap.setCached(uriString, false);
						currentMap.setStatus(uriString, CacheItem.CacheStatus.READY);
					}
				}
				result = true;
			}
		}
		return result;
	}

	/**
	 * Returns CacheItem.empty() when there is no map; otherwise whatever the map returns for this
	 * URI.
	 */
	public final CacheItem getItem(final String uriString) {
		CacheItem result = null;
		if (currentMap != null) {
			result = currentMap.getItem(uriString);
		}
		else {
			result = CacheItem.empty();
		}
		return result;
	}

	/**
	 * These lookups fall back to false or "" when the service has no current map.
	 */
	public final boolean isTracked(final String uriString) {
		boolean result = false;
		if (currentMap != null) {
			result = currentMap.isTracked(uriString);
		}
		return result;
	}

	public final boolean isCached(final String uriString) {
		boolean result = false;
		if (currentMap != null) {
			result = currentMap.isCached(uriString);
		}
		return result;
	}

	public final String getPath(final String uriString) {
		String result = "";
		if (currentMap != null) {
			result = currentMap.getPath(uriString);
		}
		return result;
	}
	/**
	 * A class to receive broadcast messages from FileDownloader
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * A result counts for this service when the download was started for currentFile or the
		 * current map already tracks the URI; results for other cache files are also handed to
		 * AudioCacheUpdater on DOWNLOADED.
		 */
		@Override
		public final void onReceive(final Context context,
			final Intent intent) {
			final String action = intent.getAction();
			final String audioCacheFilename = intent.getStringExtra(
				EXTRA_AUDIO_CACHE_FILENAME);
			final boolean forCurrentFile =
				audioCacheFilename != null &&
					audioCacheFilename.equals(currentFile);
			if ("com.mivorio.disney.song.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String uriString =
					intent.getStringExtra(EXTRA_FROM_URI);
				if (uriString != null && uriString.length() > 0) {
					final boolean forMap =
						forCurrentFile || currentMap.isTracked(uriString);
					if (forMap) {
						final String toPath =
							intent.getStringExtra(EXTRA_TO_PATH);

						currentMap.setStatus(uriString,
							CacheItem.CacheStatus.DOWNLOADING);
						// Tracking here also covers URIs not queued by download() in this service,
						// so their later results take the counted path.
						trackDownload(uriString);

						final Intent outIntent = new Intent();

						outIntent.setAction(BROADCAST_MESSAGE_DOWNLOADING);
						outIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

						outIntent.putExtra(EXTRA_FROM_URI, uriString);
						outIntent.putExtra(EXTRA_TO_PATH, toPath);

						localBroadcaster.sendBroadcast(outIntent);
					}
				}
			}
			if ("com.mivorio.disney.song.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				boolean countedDownload = false;
				final String uriString =
					intent.getStringExtra(EXTRA_FROM_URI);
				if (uriString != null && uriString.length() > 0) {
					final boolean forMap =
						forCurrentFile || currentMap.isTracked(uriString);
					if (forMap) {
						final String toPath =
							intent.getStringExtra(EXTRA_TO_PATH);

						// The item is marked cached before the autoplay intent fires, so whatever
						// it starts sees the file as available.
						currentMap.setCached(uriString, true);
						currentMap.setStatus(uriString, CacheItem.CacheStatus.DOWNLOADED);

						if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
							final PendingIntent pendingIntent =
								intent.getParcelableExtra(
									EXTRA_AUTOPLAY_INTENT);
							if (pendingIntent != null) {
								try {
									// A cancelled PendingIntent throws CanceledException, which is
									// caught so the rest of the result handling still runs.
									pendingIntent.send();
								}
								catch (final PendingIntent.CanceledException e) {
									// ignored: the autoplay intent was cancelled
								}
							}
						}

						// Computed before the URI is removed from the pending set, because
						// isPending would be false afterwards.
						countedDownload = forCurrentFile || isPending(uriString);

						if (pendingDownloads != null) {
							pendingDownloads.remove(uriString);

							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(uriString, toPath);

						// Only counted downloads lower the counter; when it reaches zero, unsaved
						// changes are saved and the foreground notification is removed.
						if (countedDownload) {
							activeDownloads--;

							// switch to the background after done downloading
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// The download belongs to another cache file, so the map kept for that file is
					// updated through AudioCacheUpdater when the cache name, URI and path are all
					// non-empty.
					if (!forCurrentFile) {
						final String toPath =
							intent.getStringExtra(EXTRA_TO_PATH);

						if (audioCacheFilename != null &&
							!audioCacheFilename.isEmpty() &&
							uriString != null &&
							!uriString.isEmpty() &&
							toPath != null &&
							!toPath.isEmpty()) {
							final Intent updaterIntent =
								new Intent("com.mivorio.disney.song.AudioCacheUpdater.action.SET_DOWNLOADED",
									null, getApplicationContext(),
									AudioCacheUpdater.class);

							if (intent != null) {
								// All extras of the downloader result are copied, including the
								// autoplay ones that the updater receiver reads back.
								updaterIntent.putExtras(intent.getExtras());
							}

							updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME,
								audioCacheFilename);
							updaterIntent.putExtra(
								"com.mivorio.disney.song.extra.KEY", uriString);
							updaterIntent.putExtra(
								"com.mivorio.disney.song.extra.PATH", toPath);

							ContextCompat.startForegroundService(
								AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			else if ("com.mivorio.disney.song.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// Updates the shared notification with the file name from the target path and a
				// determinate bar; missing byte counts default to zero.
				final String uriString =
					intent.getStringExtra(EXTRA_FROM_URI);
				if (uriString != null && uriString.length() > 0) {
					final boolean forMap =
						forCurrentFile || currentMap.isTracked(uriString);
					if (forMap) {
						final long progressBytes =
							intent.getLongExtra("com.mivorio.disney.song.extra.PROGRESS_BYTES", 0);
						final long totalBytes =
							intent.getLongExtra("com.mivorio.disney.song.extra.TOTAL_BYTES", 0);
						final String toPath =
							intent.getStringExtra(EXTRA_TO_PATH);
						final String fileName;
						if (toPath != null) {
							fileName = fileName(toPath);
						}
						else {
							fileName = "";
						}

						// progress notification for the download
						final Notification notification =
							getNotificationBuilder().setContentText(fileName).
								setProgress((int) totalBytes, (int) progressBytes, false).
								build();

						// display the notification
						notificationManager.notify(R.id.audio_download_notification,
							notification);
					}
				}
			}
			else if ("com.mivorio.disney.song.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// A cancelled download marks the item CANCELLED and, if counted, leaves the
				// pending set and lowers the counter as on success.
				boolean countedDownload = false;
				final String uriString =
					intent.getStringExtra(EXTRA_FROM_URI);
				if (uriString != null && uriString.length() > 0) {
					final boolean forMap =
						forCurrentFile || currentMap.isTracked(uriString);
					if (forMap) {
						currentMap.setStatus(uriString, CacheItem.CacheStatus.CANCELLED);

						countedDownload = forCurrentFile || isPending(uriString);

						if (countedDownload) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(uriString);

								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}

							activeDownloads--;

							// switch to the background after done downloading
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if ("com.mivorio.disney.song.FileDownloader.broadcast.ERROR".equals(action)) {
				// A failed download marks the item ERROR and re-broadcasts the downloader's
				// message, or a generic error when it sent none, then releases the counter if
				// counted.
				boolean countedDownload = false;
				final String uriString =
					intent.getStringExtra(EXTRA_FROM_URI);
				if (uriString != null && uriString.length() > 0) {
					final boolean forMap =
						forCurrentFile || currentMap.isTracked(uriString);
					if (forMap) {
						currentMap.setStatus(uriString, CacheItem.CacheStatus.ERROR);
						final String message =
							intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						if (message != null && message.length() > 0) {
							final Intent errorMessage = new Intent();

							errorMessage.setAction(BROADCAST_MESSAGE_ERROR);
							errorMessage.addCategory(android.content.Intent.CATEGORY_DEFAULT);

							errorMessage.putExtra(EXTRA_ERROR_MESSAGE, message);
							errorMessage.putExtra(EXTRA_FILE, uriString);

							localBroadcaster.sendBroadcast(errorMessage);
						}
						else {
							broadcastError();
						}

						countedDownload = forCurrentFile || isPending(uriString);

						if (countedDownload) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(uriString);

								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}

							activeDownloads--;

							// switch to the background after done downloading
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * A generic error with no message and an empty file name, used when no specific message is
	 * available.
	 */
	void broadcastError() {
		final Intent error = new Intent();
		error.setAction(BROADCAST_MESSAGE_ERROR);
		error.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_FILE, "");
		localBroadcaster.sendBroadcast(error);
	}

	/**
	 * Sends LOADED with the name of the cache file that was loaded or merged.
	 */
	void broadcastLoaded(final String fileName) {
		// let everyone know we loaded this file
		final Intent itemLoaded = new Intent();
		itemLoaded.setAction(BROADCAST_MESSAGE_LOADED);
		itemLoaded.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		itemLoaded.putExtra(EXTRA_FILENAME, fileName);
		localBroadcaster.sendBroadcast(itemLoaded);
	}

	/**
	 * Sends CANCELLED with the name of the cache file whose save or load was cancelled.
	 */
	void broadcastCancelled(final String fileName) {
		final Intent itemCancelled = new Intent();
		itemCancelled.setAction(BROADCAST_MESSAGE_CANCELLED);
		itemCancelled.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		itemCancelled.putExtra(EXTRA_FILENAME, fileName);
		localBroadcaster.sendBroadcast(itemCancelled);
	}

	/**
	 * Handles saver results only when the file name matches savingFile, so results for an older
	 * save are ignored; each matching outcome clears savingFile and starts any queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(final Context context,
			final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.disney.song.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String savedFileName =
					intent.getStringExtra(EXTRA_FILENAME);

				if (savedFileName != null && savedFileName.equals(savingFile)) {
					// Taking the time at receipt makes hasChanged false for changes stamped before
					// this moment.
					saveTime = System.currentTimeMillis();

					final Intent saved = new Intent();
					saved.setAction(BROADCAST_MESSAGE_SAVED);
					saved.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					saved.putExtra(EXTRA_FILENAME, savedFileName);
					localBroadcaster.sendBroadcast(saved);

					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			}
			else if ("com.mivorio.disney.song.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String canceledFileName =
					intent.getStringExtra(EXTRA_FILENAME);

				if (canceledFileName != null && canceledFileName.equals(savingFile)) {
					broadcastCancelled(canceledFileName);

					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			}
			else if ("com.mivorio.disney.song.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String erroredFileName =
					intent.getStringExtra(EXTRA_FILENAME);

				if (erroredFileName != null && erroredFileName.equals(savingFile)) {
					broadcastError();

					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles loader results. A merge result folds the file into the current map; a result for
	 * currentFile selects it; a result for a file still marked loading but no longer current is
	 * dropped silently.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(final Context context,
			final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.disney.song.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String loadedFileName =
					intent.getStringExtra(EXTRA_FILENAME);

				if (loadedFileName != null && loadedFileName.length() > 0) {
					if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
						// Marked changed and announced only when the merge happened, since
						// mergeAndDelete returns false for unknown, current or empty names.
						if (mergeAndDelete(loadedFileName)) {
							changeTime = System.currentTimeMillis();

							broadcastLoaded(loadedFileName);
						}
					}
					else if (loadedFileName.equals(currentFile)) {
						// Merge is true, so items already in the current map are carried into the
						// loaded map.
						selectFile(loadedFileName, true);

						if (loadedFileName.equals(queuedFile)) {
							queuedFile = "";
						}
						changeTime = System.currentTimeMillis();

						broadcastLoaded(loadedFileName);

						loadingFile = "";
					}
					else if (loadedFileName.equals(loadingFile)) {
						loadingFile = "";
					}
				}
			}
			else if ("com.mivorio.disney.song.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String canceledFileName =
					intent.getStringExtra(EXTRA_FILENAME);

				if (canceledFileName != null && canceledFileName.equals(loadingFile)) {
					broadcastCancelled(canceledFileName);

					loadingFile = "";
				}
			}
			else if ("com.mivorio.disney.song.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String notFoundFileName =
					intent.getStringExtra(EXTRA_FILENAME);

				// For a merge request a missing file is only flagged not found, with no broadcast;
				// otherwise an error is broadcast if it was the file being loaded.
				if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
					markNotFound(AudioCacheService.this, notFoundFileName);
				}
				else if (notFoundFileName != null && notFoundFileName.equals(loadingFile)) {
					broadcastError();

					loadingFile = "";
				}
			}
			else if ("com.mivorio.disney.song.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String erroredFileName =
					intent.getStringExtra(EXTRA_FILENAME);

				// Errors from merge loads are ignored; others broadcast a generic error when they
				// match loadingFile.
				if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
					if (erroredFileName != null && erroredFileName.equals(loadingFile)) {
						broadcastError();

						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads finished for another cache file; each
	 * outcome releases the download counter only when the URI is still pending here.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.disney.song.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String uriString =
					intent.getStringExtra("com.mivorio.disney.song.extra.KEY");
				if (uriString != null && uriString.length() > 0) {
					final String toPath =
						intent.getStringExtra("com.mivorio.disney.song.extra.PATH");

					// Fires the autoplay intent carried in the extras copied from the downloader
					// result.
					if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
						final PendingIntent pendingIntent =
							intent.getParcelableExtra(
								EXTRA_AUTOPLAY_INTENT);
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							}
							catch (final PendingIntent.CanceledException e) {
								// ignored: the autoplay intent was cancelled
							}
						}
					}

					final boolean countedDownload = isPending(uriString);

					if (countedDownload) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(uriString);

							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(uriString, toPath);

						activeDownloads--;

						// switch to the background after done downloading
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else {
						// Not counted here, so DOWNLOADED is still broadcast but the counter and
						// foreground state stay as they are.
						broadcastDownloaded(uriString, toPath);
					}
				}
			}
			else if ("com.mivorio.disney.song.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// A cancelled update only releases the pending entry and the counter; no broadcast
				// is sent.
				final String uriString =
					intent.getStringExtra("com.mivorio.disney.song.extra.KEY");
				if (uriString != null && uriString.length() > 0) {
					final boolean countedDownload = isPending(uriString);
					if (countedDownload) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(uriString);

							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						activeDownloads--;

						// switch to the background after done downloading
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.mivorio.disney.song.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				// A failed update only releases the pending entry and the counter; no error is
				// broadcast.
				final String uriString =
					intent.getStringExtra("com.mivorio.disney.song.extra.KEY");
				if (uriString != null && uriString.length() > 0) {
					final boolean countedDownload = isPending(uriString);
					if (countedDownload) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(uriString);

							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						activeDownloads--;

						// switch to the background after done downloading
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
