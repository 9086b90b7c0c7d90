package com.mivorio.disney.song;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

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
 * be empty. In uri and path a backslash, tab, newline and carriage return are written as "\\",
 * "\t", "\n" and "\r". fileName is not stored; it is the last segment of path. Empty lines are
 * skipped and fields after the sixth are ignored. For example:
 * <pre>
 * AudioCacheMap 1
 * http://example.com/a/song.mp3	DOWNLOADED	true	false	0	/storage/emulated/0/Android/data/com.mivorio.disney.song/files/audio_cache/song.mp3
 * </pre>
 */
public class AudioCacheMap {
	private static final String TAG = "AudioCacheMap";
	private static final String FORMAT_VERSION_LINE = "AudioCacheMap 1";
	private static final String DIRECTORY_NAME = "audio_cache";
	private static final String DEFAULT_FILE_NAME = "audio";
	private static final int MAX_FILE_NAME_LENGTH = 100;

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
	 * Sets the base directory of getDirectory() from the application context: the external files
	 * directory, or the internal files directory when there is no external storage. Call it
	 * before the first download, from AudioCacheService.onCreate; calling it again is harmless.
	 */
	public static void init(final Context context) {
		if (context != null) {
			Context appContext = context.getApplicationContext();
			if (appContext == null) {
				appContext = context;
			}

			File base = appContext.getExternalFilesDir(null);
			if (base == null) {
				base = appContext.getFilesDir();
			}

			AudioCacheMap.baseDirectory = base;
		}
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
	 * Returns the path of the item for uri, or "" when it has none. The screen passes an item's
	 * fileName here too (Audio370489.isCachedFileAvailable), so a key that is not a tracked uri
	 * and contains no '/' is looked up as a fileName, and the path of the item with that fileName
	 * is returned.
	 */
	public final String getPath(final String uri) {
		String result = "";
		if (isKey(uri)) {
			final CacheItem item = items.get(uri);
			if (item != null) {
				result = item.path;
			}
			else if (uri.indexOf('/') < 0) {
				for (final CacheItem candidate : items.values()) {
					if (uri.equals(candidate.fileName)) {
						result = candidate.path;
						break;
					}
				}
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
	public final String getDirectory() {
		String result = "";
		final File base = AudioCacheMap.baseDirectory;
		if (base != null) {
			result = new File(base, DIRECTORY_NAME).getAbsolutePath();
		}
		return result;
	}

	/**
	 * Returns an absolute path in getDirectory() for uri, named after the uri's last path
	 * segment. Characters other than letters, digits, '.', '_' and '-' become '_', leading dots
	 * are dropped, a name that comes out empty becomes "audio", and long names are shortened.
	 * When a file of that name exists or another item of this map has that path, "_1", "_2", ...
	 * is added before the extension. A uri that already has a path in getDirectory() gets that
	 * path back, so a repeated download replaces its own file. Nothing is reserved until setPath.
	 * Returns "" when init(Context) has not run.
	 */
	public final String makePath(final String uri) {
		String result = "";
		final String directory = getDirectory();
		if (directory.length() == 0) {
			Log.w(TAG, "makePath: no cache directory, AudioCacheMap.init was not called");
		}
		else {
			final CacheItem own = isKey(uri) ? items.get(uri) : null;
			if (own != null && own.path.length() > 0 &&
				directory.equals(new File(own.path).getParent())) {
				result = own.path;
			}
			else {
				final String name = safeFileName(uri);
				final int dot = name.lastIndexOf('.');
				final String stem;
				final String extension;
				if (dot > 0) {
					stem = name.substring(0, dot);
					extension = name.substring(dot);
				}
				else {
					stem = name;
					extension = "";
				}

				String candidate = new File(directory, name).getAbsolutePath();
				int suffix = 0;
				while (new File(candidate).exists() || isPathTaken(uri, candidate)) {
					suffix++;
					candidate = new File(directory, stem + "_" + suffix + extension).
						getAbsolutePath();
				}
				result = candidate;
			}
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

		while (builder.length() > 0 && builder.charAt(0) == '.') {
			builder.deleteCharAt(0);
		}

		String result = builder.toString();
		if (result.length() == 0) {
			result = DEFAULT_FILE_NAME;
		}

		if (result.length() > MAX_FILE_NAME_LENGTH) {
			final int dot = result.lastIndexOf('.');
			final int extensionLength = result.length() - dot;
			if (dot > 0 && extensionLength <= 10) {
				result = result.substring(0, MAX_FILE_NAME_LENGTH - extensionLength) +
					result.substring(dot);
			}
			else {
				result = result.substring(0, MAX_FILE_NAME_LENGTH);
			}
		}
		return result;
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
	 * Writes the map in the format of the class comment, flushes and leaves out open; a
	 * DataOutputStream can be passed as it is.
	 */
	public final void write(final OutputStream out) throws IOException {
		final Writer writer = new BufferedWriter(
			new OutputStreamWriter(out, StandardCharsets.UTF_8));
		writer.write(FORMAT_VERSION_LINE);
		writer.write('\n');

		final TreeMap<String, CacheItem> sorted = new TreeMap<>(items);
		for (final Map.Entry<String, CacheItem> entry : sorted.entrySet()) {
			final CacheItem item = entry.getValue();
			writer.write(escape(entry.getKey()));
			writer.write('\t');
			writer.write(item.status.name());
			writer.write('\t');
			writer.write(Boolean.toString(item.cached));
			writer.write('\t');
			writer.write(Boolean.toString(item.merged));
			writer.write('\t');
			writer.write(Integer.toString(item.progress));
			writer.write('\t');
			writer.write(escape(item.path));
			writer.write('\n');
		}
		writer.flush();
	}

	/**
	 * Reads a map written by write, to the end of in, which is left open. The new map has no
	 * listeners. Throws IOException for a missing or other version line and for a line with
	 * fewer than six fields, an empty uri, an unknown status, or a cached, merged or progress
	 * value that does not parse.
	 */
	public static AudioCacheMap read(final InputStream in) throws IOException {
		final BufferedReader reader = new BufferedReader(
			new InputStreamReader(in, StandardCharsets.UTF_8));
		final String versionLine = reader.readLine();
		if (!FORMAT_VERSION_LINE.equals(versionLine)) {
			throw new IOException("not an audio cache map (version line \"" +
				versionLine + "\")");
		}

		final AudioCacheMap result = new AudioCacheMap(null);
		int lineNumber = 1;
		String line = reader.readLine();
		while (line != null) {
			lineNumber++;
			if (line.length() > 0) {
				final String[] fields = line.split("\t", -1);
				if (fields.length < 6) {
					throw new IOException("line " + lineNumber + ": " + fields.length +
						" fields, 6 expected");
				}

				final String uri = unescape(fields[0]);
				if (uri.length() == 0) {
					throw new IOException("line " + lineNumber + ": empty uri");
				}

				final CacheItem item = CacheItem.empty();
				try {
					item.status = CacheItem.CacheStatus.valueOf(fields[1]);
					item.progress = Integer.parseInt(fields[4]);
				}
				catch (final IllegalArgumentException e) {
					// NumberFormatException is an IllegalArgumentException too
					throw new IOException("line " + lineNumber + ": " + e.getMessage(), e);
				}
				item.cached = parseBoolean(fields[2], lineNumber);
				item.merged = parseBoolean(fields[3], lineNumber);
				item.path = unescape(fields[5]);
				item.fileName = new File(item.path).getName();

				result.items.put(uri, item);
			}
			line = reader.readLine();
		}
		return result;
	}

	private static boolean parseBoolean(final String value, final int lineNumber)
		throws IOException {
		final boolean result;
		if ("true".equals(value)) {
			result = true;
		}
		else if ("false".equals(value)) {
			result = false;
		}
		else {
			throw new IOException("line " + lineNumber + ": \"" + value +
				"\" is not true or false");
		}
		return result;
	}

	private static String escape(final String value) {
		final StringBuilder builder = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			final char c = value.charAt(i);
			if (c == '\\') {
				builder.append("\\\\");
			}
			else if (c == '\t') {
				builder.append("\\t");
			}
			else if (c == '\n') {
				builder.append("\\n");
			}
			else if (c == '\r') {
				builder.append("\\r");
			}
			else {
				builder.append(c);
			}
		}
		return builder.toString();
	}

	/**
	 * A backslash before any other character, or at the end, stands for itself.
	 */
	private static String unescape(final String value) {
		final StringBuilder builder = new StringBuilder(value.length());
		int i = 0;
		while (i < value.length()) {
			final char c = value.charAt(i);
			if (c == '\\' && i + 1 < value.length()) {
				final char next = value.charAt(i + 1);
				if (next == 't') {
					builder.append('\t');
					i += 2;
				}
				else if (next == 'n') {
					builder.append('\n');
					i += 2;
				}
				else if (next == 'r') {
					builder.append('\r');
					i += 2;
				}
				else if (next == '\\') {
					builder.append('\\');
					i += 2;
				}
				else {
					builder.append(c);
					i++;
				}
			}
			else {
				builder.append(c);
				i++;
			}
		}
		return builder.toString();
	}
}
