/*
 * Applies one finished download to a cache map that may not be loaded, then saves it. The
 * registered map is used when getCacheMap returns one; otherwise the file is read into a temporary
 * map. Either way the three setters run before AudioCacheSaver.writeFile stores the result. The
 * key, path and autoplay extras pass unchanged into the broadcast so that the receiver can act on
 * the download.
 */
package com.mivorio.disney.song;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * On AudioCacheUpdater.action.SET_DOWNLOADED marks extra.KEY downloaded and cached at extra.PATH
 * in the cache file extra.AUDIO_CACHE_FILENAME, which is not AudioCacheService's current file,
 * and saves that file. The map registered under the name is changed when there is one, so a later
 * save of it keeps the change; otherwise the file is read. It reports
 * AudioCacheUpdater.broadcast.SAVED, CANCELLED when the file is gone (there is nothing to update),
 * or ERROR, with extra.KEY, extra.PATH and the request's autoplay extras. It is started with
 * startForegroundService, so it goes to the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String EXTRA_KEY = "com.mivorio.disney.song.extra.KEY";
	private static final String EXTRA_PATH = "com.mivorio.disney.song.extra.PATH";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		startForeground(R.id.audio_cache_updater_notification,
			AudioCacheSaver.foregroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
		final String key = intent.getStringExtra(EXTRA_KEY);
		final String path = intent.getStringExtra(EXTRA_PATH);
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		String result = "CANCELLED";
		// With no registered map and no file, the result stays CANCELLED and no file is created.
		if (map != null || getFileStreamPath(fileName).exists()) {
			try {
				if (map == null) {
					try (InputStream in = openFileInput(fileName)) {
						// A map read here is not registered, so it lasts only for this request.
						map = AudioCacheMap.read(in);
					}
				}
				// setPath runs first so that fileName is set, and setStatus runs last, so a
				// registered map's statusListener sees DOWNLOADED only once path and cached are in
				// place.
				map.setPath(key, path);
				map.setCached(key, true);
				map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
				AudioCacheSaver.writeFile(this, fileName, map);
				result = "SAVED";
			}
			catch (final IOException e) {
				// An IOException from read or from the write ends as ERROR; a registered map keeps
				// the three changes even then, because they were made before writing.
				result = "ERROR";
			}
		}

		final Intent broadcast =
			new Intent("com.mivorio.disney.song.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_KEY, key);
		broadcast.putExtra(EXTRA_PATH, path);
		broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY,
			intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
		broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT,
			(PendingIntent) intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
