/*
 * Loads one saved cache map on the IntentService worker thread, one request at a time, and
 * announces the outcome through a local broadcast whose action ends in the result name. The
 * merge-and-delete flag is not read here; it is only copied into the broadcast so that the
 * receiver can decide what to do with the loaded map.
 */
package com.mivorio.disney.song;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app file named by extra.FILENAME into a new AudioCacheMap, registers it with
 * AudioCacheService.registerMap under that name and reports AudioCacheLoader.broadcast.LOADED,
 * FILE_NOT_FOUND or ERROR with extra.FILENAME and the request's extra.MERGE_AND_DELETE. Nothing
 * cancels a load, so CANCELLED, which AudioCacheService also handles, is never sent.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String result;
		// FileNotFoundException is a subclass of IOException, so its catch must come first. A
		// wrong version line or a malformed line from read ends as ERROR, and registerMap runs
		// only when the whole file parsed.
		try (InputStream in = openFileInput(fileName)) {
			AudioCacheService.registerMap(fileName, AudioCacheMap.read(in));
			result = "LOADED";
		}
		catch (final FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		}
		catch (final IOException e) {
			result = "ERROR";
		}

		final Intent broadcast =
			new Intent("com.mivorio.disney.song.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		broadcast.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
			intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
