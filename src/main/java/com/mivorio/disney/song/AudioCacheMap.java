/*
 * Keeps per-track cache state keyed by uri and converts it to and from a small text file. Readers
 * get copies through getItem, while setters change the stored CacheItem in place under the map's
 * lock and create it on first use. AudioCacheLoader builds maps with read, while AudioCacheSaver
 * and AudioCacheUpdater store them with write. init(Context) must run before getDirectory or
 * makePath, which build download paths.
 */
package com.mivorio.disney.song;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The contents of one cache file: a map from track uri to CacheItem. Every method that uses the
 * items holds the lock of the map, so the main thread and background tasks can share it. A setter
 * given an untracked uri adds an item for it.
 * <p>
 * Downloads go to the folder "audio_cache" under a base directory that init(Context) sets for the
 * whole process: the app's external files directory, or its internal files directory when there
 * is no external storage.
 * <p>
 * File format (write and read), UTF-8 text with '\n' line ends:
 * <pre>
 * AudioCacheMap 1
 * uri TAB status TAB cached TAB merged TAB progress TAB path
 * ...
 * </pre>
 * The first line is the version line. Then there is one line per item, sorted by uri: status is a
 * CacheStatus name, cached and merged are "true" or "false", progress is a decimal int, path may
 * be empty. A uri holds no tab or line break, and neither does a path from makePath. fileName is
 * not stored; it is the last segment of path. For example:
 * <pre>
 * AudioCacheMap 1
 * http://example.com/a/song.mp3	DOWNLOADED	true	false	0	/storage/emulated/0/Android/data/com.mivorio.disney.song/files/audio_cache/song.mp3
 * </pre>
 */
public class AudioCacheMap {
	/**
	 * read compares the first line with this string exactly, so changing it makes every existing
	 * map file unreadable.
	 */
	private static final String FORMAT_VERSION_LINE = "AudioCacheMap 1";

	/**
	 * The type of AudioCacheService's mapListener; the map only holds it.
	 */
	public interface MapListener {
		void onDeleteResult(String from, String to, boolean success);
	}

	/**
	 * AudioCacheService.onCreate replaces a current map that is this one.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Set by init(Context).
	 */
	private static File baseDirectory;

	/**
	 * Only setStatus tells this listener, on the caller's thread while the map's lock is held;
	 * maps built by read have none, so loading reports nothing.
	 */
	public CacheServiceApi.StatusListener statusListener;
	public MapListener mapListener;

	/**
	 * Guarded by this map's lock; write iterates a sorted copy of it, and merge inserts copies of
	 * the other map's items.
	 */
	private final Map<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(final MapListener listener) {
		mapListener = listener;
	}

	/**
	 * Sets the base directory of getDirectory(): the external files directory, or the internal
	 * files directory when there is no external storage. AudioCacheService.onCreate calls it.
	 */
	public static void init(final Context context) {
		File base = context.getExternalFilesDir(null);
		if (base == null) {
			base = context.getFilesDir();
		}
		AudioCacheMap.baseDirectory = base;
	}

	/**
	 * Returns a copy of the item for uri, or CacheItem.empty() when uri is not tracked.
	 */
	public final synchronized CacheItem getItem(final String uri) {
		final CacheItem item = items.get(uri);
		// An untracked uri is not added here; the caller gets a fresh empty item instead.
		return item != null ? item.copy() : CacheItem.empty();
	}

	public final CacheItem.CacheStatus getStatus(final String uri) {
		return getItem(uri).status;
	}

	public final synchronized boolean isTracked(final String uri) {
		return items.containsKey(uri);
	}

	public final boolean isCached(final String uri) {
		return getItem(uri).cached;
	}

	/**
	 * Returns the path of the item for uri, or "" when it has none.
	 */
	public final String getPath(final String uri) {
		return getItem(uri).path;
	}

	/**
	 * The stored item for uri, added when there is none.
	 */
	private CacheItem item(final String uri) {
		// Callers already hold the map's lock; this is the only place items are added, which is
		// why every setter starts tracking a new uri.
		CacheItem result = items.get(uri);
		if (result == null) {
			result = CacheItem.empty();
			items.put(uri, result);
		}
		return result;
	}

	public final synchronized void setCached(final String uri, final boolean cached) {
		item(uri).cached = cached;
	}

	/**
	 * When the status changes, statusListener is told the new status on the calling thread.
	 */
	public final synchronized void setStatus(final String uri,
		final CacheItem.CacheStatus status) {
		final CacheItem item = item(uri);
		// An equal status is neither stored again nor reported; for example, DOWNLOADED set twice
		// reaches the listener once.
		if (item.status != status) {
			item.status = status;
			if (statusListener != null) {
				statusListener.onStatusChanged(uri, status);
			}
		}
	}

	/**
	 * progress is the playback position in milliseconds to keep for uri.
	 */
	public final synchronized void setProgress(final String uri, final int progress) {
		item(uri).progress = progress;
	}

	public final synchronized void setMerged(final String uri, final boolean merged) {
		item(uri).merged = merged;
	}

	/**
	 * Also sets fileName to the last segment of path.
	 */
	public final synchronized void setPath(final String uri, final String path) {
		final CacheItem item = item(uri);
		item.path = path;
		// For a path of "" the name is also "", which is what an item read with an empty path
		// field gets.
		item.fileName = new File(path).getName();
	}

	/**
	 * The folder downloads go to: "audio_cache" under the base directory set by init(Context).
	 * The folder itself may not exist yet.
	 */
	public static String getDirectory() {
		return new File(AudioCacheMap.baseDirectory, "audio_cache").getPath();
	}

	/**
	 * Returns a path in getDirectory() for uri: the uri's last path segment, URL-encoded ("audio"
	 * when there is none), with "1_", "2_", ... put in front while a file or another item of this
	 * map has that path, so a download never overwrites another's file. Nothing is reserved until
	 * setPath.
	 */
	public final synchronized String makePath(final String uri) {
		final String segment = Uri.parse(uri).getLastPathSegment();
		// Uri.encode escapes characters such as spaces and slashes so that the name is a single
		// file name; for example, "my song.mp3" becomes "my%20song.mp3".
		final String name = Uri.encode(segment != null ? segment : "audio");
		File file = new File(getDirectory(), name);
		// Trace: with song.mp3 on disk and 1_song.mp3 held by another uri, the loop tries
		// song.mp3, then 1_song.mp3, and returns the path ending in 2_song.mp3.
		for (int i = 1; isTaken(uri, file); i++) {
			file = new File(getDirectory(), i + "_" + name);
		}
		return file.getPath();
	}

	/**
	 * True when file exists or an item other than the one for uri has its path.
	 */
	private boolean isTaken(final String uri, final File file) {
		boolean result = file.exists();
		for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
			// The uri's own item is skipped, so its recorded path blocks the name only if that
			// file is on disk.
			if (entry.getValue().path.equals(file.getPath()) && !entry.getKey().equals(uri)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Copies every item of other whose uri this map does not track, with merged set to true.
	 * Items this map already has are kept as they are. No listener is told.
	 */
	public final synchronized void merge(final AudioCacheMap other) {
		// Both locks are held, this map's first, so neither map changes during the copy.
		synchronized (other) {
			for (final Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				if (!items.containsKey(entry.getKey())) {
					final CacheItem item = entry.getValue().copy();
					// merged marks items that came from the other map; write stores this flag and
					// read restores it.
					item.merged = true;
					items.put(entry.getKey(), item);
				}
			}
		}
	}

	/**
	 * Writes the map in the format of the class comment and leaves out open.
	 */
	public final synchronized void write(final OutputStream out) throws IOException {
		final StringBuilder text = new StringBuilder(FORMAT_VERSION_LINE + "\n");
		// The TreeMap copy sorts lines by uri, so the same contents always produce the same text.
		for (final Map.Entry<String, CacheItem> entry : new TreeMap<>(items).entrySet()) {
			final CacheItem item = entry.getValue();
			text.append(entry.getKey() + "\t" + item.status + "\t" + item.cached + "\t" +
				item.merged + "\t" + item.progress + "\t" + item.path + "\n");
		}
		// The whole text is built first and written in one call; nothing is flushed or closed
		// here.
		out.write(text.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Reads a map written by write, to the end of in, which is left open. The new map has no
	 * listeners. Throws IOException for another version line or a line that does not parse.
	 */
	public static AudioCacheMap read(final InputStream in) throws IOException {
		final BufferedReader reader = new BufferedReader(
			new InputStreamReader(in, StandardCharsets.UTF_8));
		if (!FORMAT_VERSION_LINE.equals(reader.readLine())) {
			throw new IOException("not an audio cache map");
		}

		final AudioCacheMap result = new AudioCacheMap(null);
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			// A limit of -1 keeps trailing empty fields: "u\tDOWNLOADED\tfalse\tfalse\t0\t" gives
			// six fields with fields[5] as "", whereas the default split would drop the last field
			// and fields[5] would throw.
			final String[] fields = line.split("\t", -1);
			try {
				// A repeated uri overwrites the fields set by its earlier line, so the last line
				// for a uri wins.
				result.setStatus(fields[0], CacheItem.CacheStatus.valueOf(fields[1]));
				// Boolean.parseBoolean does not throw: anything other than "true", in any case,
				// reads as false.
				result.setCached(fields[0], Boolean.parseBoolean(fields[2]));
				result.setMerged(fields[0], Boolean.parseBoolean(fields[3]));
				result.setProgress(fields[0], Integer.parseInt(fields[4]));
				result.setPath(fields[0], fields[5]);
			}
			catch (final RuntimeException e) {
				// a missing field, an unknown status or a progress that is not an int
				throw new IOException("bad line: " + line, e);
			}
		}
		return result;
	}
}
