/*
 * Holds the per-uri cache record that AudioCacheMap tracks and copies out; its status enum covers
 * both the download and the playback life of a track.
 */
package com.mivorio.disney.song;

/**
 * What an AudioCacheMap knows about one track uri. The map never changes an item it has handed
 * out: AudioCacheMap.getItem returns a copy, so later changes to the map do not show in it.
 */
public class CacheItem {
	/**
	 * NONE to ERROR follow a download; READY to STOPPED are set around playback by the service
	 * and the screen.
	 */
	public enum CacheStatus {
		NONE,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR,
		READY,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED
	}

	/**
	 * The name of the downloaded file, the last segment of path; "" while there is no path.
	 */
	public String fileName = "";

	/**
	 * The absolute path the track is or will be downloaded to; "" while none is assigned.
	 */
	public String path = "";

	public CacheStatus status = CacheStatus.NONE;

	/**
	 * True once the file at path holds the complete download.
	 */
	public boolean cached;

	/**
	 * True when the item came in through AudioCacheMap.merge, or a sync found its downloaded file
	 * on disk.
	 */
	public boolean merged;

	/**
	 * The saved playback position in milliseconds (AudioCacheService.setProgress); 0 for none.
	 */
	public int progress;

	/**
	 * A new item with no file, status NONE; what the map reports for an untracked uri.
	 */
	public static CacheItem empty() {
		// Each call gives a fresh object, so a caller may change it without affecting any other
		// caller.
		return new CacheItem();
	}

	/**
	 * Copies field by field; every field is an immutable string, an enum or a primitive, so later
	 * changes to this item cannot reach the copy.
	 */
	final CacheItem copy() {
		final CacheItem result = new CacheItem();
		result.fileName = fileName;
		result.path = path;
		result.status = status;
		result.cached = cached;
		result.merged = merged;
		result.progress = progress;
		return result;
	}
}
