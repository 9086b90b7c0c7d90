package com.mivorio.disney.song;

import android.app.IntentService;
import android.content.Intent;

/**
 * Downloads extra.FROM_URI to extra.TO_PATH for AudioCacheService, or stops one on
 * FileDownloader.action.CANCEL, and reports through the local broadcasts
 * FileDownloader.broadcast.DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR. Skeleton for now.
 */
public class FileDownloader extends IntentService {
	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// filled by the download-cache work
	}
}
