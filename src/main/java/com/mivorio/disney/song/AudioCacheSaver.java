/*
 * Saves one registered cache map on the IntentService worker thread and reports through a local
 * broadcast whose action ends in SAVED, ERROR or CANCELLED. Every start request first puts the
 * service in the foreground with the shared notification. AudioCacheUpdater also uses writeFile,
 * so both services write the same format through AudioCacheMap.write.
 */
package com.mivorio.disney.song;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap registered under extra.FILENAME (AudioCacheService.getCacheMap) to the
 * app file of that name and reports AudioCacheSaver.broadcast.SAVED, or ERROR, with
 * extra.FILENAME. With no map registered under the name there is nothing to write, and CANCELLED
 * is sent. It is started with startForegroundService, so it goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The notification the saver and AudioCacheUpdater show while they write, on the channel
	 * that AudioCacheService creates.
	 */
	static Notification foregroundNotification(final Context context) {
		return new NotificationCompat.Builder(context, "audio_cache").
			setSmallIcon(android.R.drawable.stat_sys_download).
			setOnlyAlertOnce(true).
			build();
	}

	/**
	 * Writes map to the app file fileName, replacing what it held.
	 */
	static void writeFile(final Context context, final String fileName, final AudioCacheMap map)
		throws IOException {
		// MODE_PRIVATE replaces the file's contents, and try-with-resources closes the stream even
		// when write throws.
		try (OutputStream out = context.openFileOutput(fileName, MODE_PRIVATE)) {
			map.write(out);
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs on the main thread for every start request, before the base class queues the
		// intent for onHandleIntent; reusing one id keeps a single notification across requests.
		startForeground(R.id.audio_cache_saver_notification, foregroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		// write takes the map's lock only when it starts, so other threads may keep changing the
		// map until then.
		final AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		String result = "CANCELLED";
		if (map != null) {
			try {
				writeFile(this, fileName, map);
				result = "SAVED";
			}
			catch (final IOException e) {
				result = "ERROR";
			}
		}

		final Intent broadcast =
			new Intent("com.mivorio.disney.song.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
