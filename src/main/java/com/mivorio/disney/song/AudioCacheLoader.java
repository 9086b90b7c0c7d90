package com.mivorio.disney.song;

import android.app.IntentService;
import android.content.Intent;

/**
 * Reads the cache file named by extra.FILENAME into an AudioCacheMap for AudioCacheService and
 * reports AudioCacheLoader.broadcast.LOADED, FILE_NOT_FOUND, CANCELLED or ERROR. Skeleton for now.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// filled by the download-cache work
	}
}
