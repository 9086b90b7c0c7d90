package com.mivorio.disney.song;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The contents of one cache file: a map from track uri to CacheItem. Reads never block; changes
 * are made under a lock and replace the stored item with a changed copy, so the map can be used
 * from the main thread and from background tasks at once. A setter given an untracked uri and the
 * value a new item has anyway (status NONE, not cached, not merged, progress 0, path "") adds no
 * entry. Null or empty uris are never tracked.
 * <p>
 * Downloads go to the folder "audio_cache" under a base directory that init(Context) sets for the
 * whole process: the app's external files directory, or its internal files directory when there
 * is no external storage. Until init has run, getDirectory() and makePath() return "".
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
 * not stored; it is the last segment of path. Empty lines are skipped. For example:
 * <pre>
 * AudioCacheMap 1
 * http://example.com/a/song.mp3	DOWNLOADED	true	false	0	/storage/emulated/0/Android/data/com.mivorio.disney.song/files/audio_cache/song.mp3
 * </pre>
 */
public class AudioCacheMap {
	private static final String FORMAT_VERSION_LINE = "AudioCacheMap 1";
	private static final String DIRECTORY_NAME = "audio_cache";
	private static final String DEFAULT_FILE_NAME = "audio";

	/**
	 * Told the result of a file deletion carried out for the map's owner.
	 */
	public interface MapListener {
		void onDeleteResult(String from, String to, boolean success);
	}

	/**
	 * A shared map that stays empty: its setters and merge do nothing.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Set by init(Context); null until then.
	 */
	private static volatile File baseDirectory;

	public volatile CacheServiceApi.StatusListener statusListener;
	public volatile MapListener mapListener;

	/**
	 * Items are never changed once stored; writers hold the lock of this map object.
	 */
	private final ConcurrentHashMap<String, CacheItem> items =
		new ConcurrentHashMap<>();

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

	private static boolean isKey(final String uri) {
		return uri != null && uri.length() > 0;
	}

	/**
	 * Returns a copy of the item for uri, or CacheItem.empty() when uri is not tracked; never
	 * null.
	 */
	public final CacheItem getItem(final String uri) {
		CacheItem result = null;
		if (isKey(uri)) {
			final CacheItem item = items.get(uri);
			if (item != null) {
				result = item.copy();
			}
		}

		if (result == null) {
			result = CacheItem.empty();
		}
		return result;
	}

	public final CacheItem.CacheStatus getStatus(final String uri) {
		CacheItem.CacheStatus result = CacheItem.CacheStatus.NONE;
		if (isKey(uri)) {
			final CacheItem item = items.get(uri);
			if (item != null) {
				result = item.status;
			}
		}
		return result;
	}

	public final boolean isTracked(final String uri) {
		return isKey(uri) && items.containsKey(uri);
	}

	public final boolean isCached(final String uri) {
		boolean result = false;
		if (isKey(uri)) {
			final CacheItem item = items.get(uri);
			result = item != null && item.cached;
		}
		return result;
	}

	/**
	 * Returns a copy of old to change, or a new item when old is null.
	 */
	private static CacheItem changeable(final CacheItem old) {
		final CacheItem result;
		if (old != null) {
			result = old.copy();
		}
		else {
			result = CacheItem.empty();
		}
		return result;
	}

	public final void setCached(final String uri, final boolean cached) {
		if (isKey(uri) && this != EMPTY) {
			synchronized (this) {
				final CacheItem old = items.get(uri);
				if (old != null ? old.cached != cached : cached) {
					final CacheItem item = changeable(old);
					item.cached = cached;
					items.put(uri, item);
				}
			}
		}
	}

	/**
	 * When the status changes, statusListener is told the new status on the calling thread, after
	 * the change is made. A null status is ignored.
	 */
	public final void setStatus(final String uri,
		final CacheItem.CacheStatus status) {
		if (isKey(uri) && status != null && this != EMPTY) {
			boolean changed = false;
			synchronized (this) {
				final CacheItem old = items.get(uri);
				if (old != null ? old.status != status :
					status != CacheItem.CacheStatus.NONE) {
					final CacheItem item = changeable(old);
					item.status = status;
					items.put(uri, item);
					changed = true;
				}
			}

			final CacheServiceApi.StatusListener listener = statusListener;
			if (changed && listener != null) {
				listener.onStatusChanged(uri, status);
			}
		}
	}

	/**
	 * progress is the playback position in milliseconds to keep for uri.
	 */
	public final void setProgress(final String uri, final int progress) {
		if (isKey(uri) && this != EMPTY) {
			synchronized (this) {
				final CacheItem old = items.get(uri);
				if (old != null ? old.progress != progress : progress != 0) {
					final CacheItem item = changeable(old);
					item.progress = progress;
					items.put(uri, item);
				}
			}
		}
	}

	public final void setMerged(final String uri, final boolean merged) {
		if (isKey(uri) && this != EMPTY) {
			synchronized (this) {
				final CacheItem old = items.get(uri);
				if (old != null ? old.merged != merged : merged) {
					final CacheItem item = changeable(old);
					item.merged = merged;
					items.put(uri, item);
				}
			}
		}
	}

	/**
	 * Returns the path of the item for uri, or "" when it has none.
	 */
	public final String getPath(final String uri) {
		String result = "";
		if (isKey(uri)) {
			final CacheItem item = items.get(uri);
			if (item != null) {
				result = item.path;
			}
		}
		return result;
	}

	/**
	 * Also sets fileName to the last segment of path. A null path counts as "".
	 */
	public final void setPath(final String uri, final String path) {
		final String newPath = path != null ? path : "";
		if (isKey(uri) && this != EMPTY) {
			synchronized (this) {
				final CacheItem old = items.get(uri);
				if (old != null ? !old.path.equals(newPath) : newPath.length() > 0) {
					final CacheItem item = changeable(old);
					item.path = newPath;
					item.fileName = new File(newPath).getName();
					items.put(uri, item);
				}
			}
		}
	}

	/**
	 * The folder downloads go to: "audio_cache" under the base directory set by init(Context), or
	 * "" before init has run. The folder itself may not exist yet.
	 */
	public static String getDirectory() {
		String result = "";
		final File base = AudioCacheMap.baseDirectory;
		if (base != null) {
			result = new File(base, DIRECTORY_NAME).getAbsolutePath();
		}
		return result;
	}

	/**
	 * Returns an absolute path in getDirectory() for uri, named after the uri's last path
	 * segment. Characters other than letters, digits, '.', '_' and '-' become '_', and a name that
	 * comes out empty becomes "audio". When a file of that name exists or another item of this map
	 * has that path, "_1", "_2", ... is added before the extension, so a download never meets an
	 * existing file. Nothing is reserved until setPath. Returns "" when init(Context) has not run.
	 */
	public final String makePath(final String uri) {
		String result = "";
		final String directory = getDirectory();
		if (directory.length() > 0) {
			final String name = safeFileName(uri);
			final int dot = name.lastIndexOf('.');
			final String stem = dot > 0 ? name.substring(0, dot) : name;
			final String extension = dot > 0 ? name.substring(dot) : "";

			String candidate = new File(directory, name).getAbsolutePath();
			int suffix = 0;
			while (new File(candidate).exists() || isPathTaken(uri, candidate)) {
				suffix++;
				candidate = new File(directory, stem + "_" + suffix + extension).
					getAbsolutePath();
			}
			result = candidate;
		}
		return result;
	}

	/**
	 * True when an item other than the one for uri has path.
	 */
	private boolean isPathTaken(final String uri, final String path) {
		boolean result = false;
		for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
			if (path.equals(entry.getValue().path) && !entry.getKey().equals(uri)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * For example, "http://host/music/My%20Song.mp3?id=2" gives "My_Song.mp3".
	 */
	private static String safeFileName(final String uri) {
		String segment = null;
		if (uri != null) {
			segment = Uri.parse(uri).getLastPathSegment();
		}
		if (segment == null) {
			segment = "";
		}

		final StringBuilder builder = new StringBuilder(segment.length());
		for (int i = 0; i < segment.length(); i++) {
			final char c = segment.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') ||
				(c >= '0' && c <= '9') || c == '.' || c == '_' || c == '-') {
				builder.append(c);
			}
			else {
				builder.append('_');
			}
		}
		return builder.length() > 0 ? builder.toString() : DEFAULT_FILE_NAME;
	}

	/**
	 * Copies every item of other whose uri this map does not track, with merged set to true.
	 * Items this map already has are kept as they are. No listener is told.
	 */
	public final void merge(final AudioCacheMap other) {
		if (other != null && other != this && this != EMPTY) {
			synchronized (this) {
				for (final Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
					if (!items.containsKey(entry.getKey())) {
						final CacheItem item = entry.getValue().copy();
						item.merged = true;
						items.put(entry.getKey(), item);
					}
				}
			}
		}
	}

	/**
	 * Writes the map in the format of the class comment, flushes and leaves out open.
	 */
	public final void write(final OutputStream out) throws IOException {
		final Writer writer = new BufferedWriter(
			new OutputStreamWriter(out, StandardCharsets.UTF_8));
		writer.write(FORMAT_VERSION_LINE + "\n");

		final TreeMap<String, CacheItem> sorted = new TreeMap<>(items);
		for (final Map.Entry<String, CacheItem> entry : sorted.entrySet()) {
			final CacheItem item = entry.getValue();
			writer.write(entry.getKey() + "\t" + item.status.name() + "\t" + item.cached + "\t" +
				item.merged + "\t" + item.progress + "\t" + item.path + "\n");
		}
		writer.flush();
	}

	/**
	 * Reads a map written by write, to the end of in, which is left open. The new map has no
	 * listeners. Throws IOException for a missing or other version line and for a line with
	 * fewer than six fields, an unknown status or a progress that does not parse.
	 */
	public static AudioCacheMap read(final InputStream in) throws IOException {
		final BufferedReader reader = new BufferedReader(
			new InputStreamReader(in, StandardCharsets.UTF_8));
		if (!FORMAT_VERSION_LINE.equals(reader.readLine())) {
			throw new IOException("not an audio cache map");
		}

		final AudioCacheMap result = new AudioCacheMap(null);
		String line = reader.readLine();
		while (line != null) {
			if (line.length() > 0) {
				final String[] fields = line.split("\t", -1);
				if (fields.length < 6) {
					throw new IOException("bad line: " + line);
				}

				final CacheItem item = CacheItem.empty();
				try {
					item.status = CacheItem.CacheStatus.valueOf(fields[1]);
					item.progress = Integer.parseInt(fields[4]);
				}
				catch (final IllegalArgumentException e) {
					// NumberFormatException is an IllegalArgumentException too
					throw new IOException("bad line: " + line, e);
				}
				item.cached = Boolean.parseBoolean(fields[2]);
				item.merged = Boolean.parseBoolean(fields[3]);
				item.path = fields[5];
				item.fileName = new File(item.path).getName();

				result.items.put(fields[0], item);
			}
			line = reader.readLine();
		}
		return result;
	}
}
