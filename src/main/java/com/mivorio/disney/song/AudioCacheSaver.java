package com.mivorio.disney.song;

import android.app.IntentService;
import android.content.Intent;

/**
 * Writes the AudioCacheMap registered under extra.FILENAME to that cache file and reports
 * AudioCacheSaver.broadcast.SAVED, CANCELLED or ERROR. Skeleton for now.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// filled by the download-cache work
	}
}
