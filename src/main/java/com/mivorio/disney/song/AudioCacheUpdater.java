package com.mivorio.disney.song;

import android.app.IntentService;
import android.content.Intent;

/**
 * On AudioCacheUpdater.action.SET_DOWNLOADED marks extra.KEY downloaded to extra.PATH in the cache
 * file extra.AUDIO_CACHE_FILENAME and reports AudioCacheUpdater.broadcast.SAVED, CANCELLED or ERROR.
 * Skeleton for now.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// filled by the download-cache work
	}
}
