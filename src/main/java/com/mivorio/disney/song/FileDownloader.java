/*
 * Turns each download request intent into an HTTP GET whose body streams into a sibling ".part"
 * file; the file is renamed onto the target only once the whole body has arrived. Cancels travel
 * on a side path: onStartCommand puts the uri into the shared cancelled set at once, the copy loop
 * on the worker thread polls that set, and the matching CANCEL intent, handled later in queue
 * order, takes the uri out again. After the DOWNLOADING broadcast, success sends DOWNLOADED;
 * otherwise CANCELLED is sent when no error was recorded, and ERROR with its message when one was.
 */
package com.mivorio.disney.song;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads extra.FROM_URI over HTTP to extra.TO_PATH for AudioCacheService, one intent at a time,
 * and reports through the local broadcasts FileDownloader.broadcast.DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED and ERROR. Each broadcast carries the request's FROM_URI, TO_PATH,
 * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT. The request's ACCEPT_HEADER is sent, a
 * response whose MIME type is in UNACCEPTABLE_MIME_TYPES is refused, and an existing file at
 * TO_PATH is replaced only with OVERWRITE. A failed or cancelled download leaves no file behind.
 * <p>
 * FileDownloader.action.CANCEL for a FROM_URI is acted on in onStartCommand, on the main thread,
 * because a queued intent would only be handled after the running download. It stops the running
 * download of that uri and those queued before the cancel.
 */
public class FileDownloader extends IntentService {
	static final String ACTION_CANCEL =
		"com.mivorio.disney.song.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.mivorio.disney.song.FileDownloader.broadcast.";
	private static final String EXTRA_ACCEPT_HEADER =
		"com.mivorio.disney.song.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
		"com.mivorio.disney.song.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_OVERWRITE = "com.mivorio.disney.song.extra.OVERWRITE";
	private static final int TIMEOUT_MILLIS = 30000;
	private static final long PROGRESS_INTERVAL_MILLIS = 500;

	/**
	 * Uris to stop; a uri is dropped again when its CANCEL intent comes up in the queue.
	 */
	private final Set<String> cancelled =
		Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			final String uriString = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			if (uriString != null) {
				// The set is concurrent because it is added to here on the main thread and read by
				// the worker thread in the copy loop.
				cancelled.add(uriString);
			}
		}
		// The cancel intent is still queued, so that it clears the uri from the set once the
		// earlier downloads of it have been handled.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String uriString = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// every download queued before this cancel has been handled
			if (uriString != null) {
				// Removing the uri lets a later request for the same uri download again; otherwise
				// every future download of it would stop at its first chunk.
				cancelled.remove(uriString);
			}
		}
		else {
			download(intent, uriString);
		}
	}

	private void download(final Intent request, final String uriString) {
		final File file = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		// The part name is derived from the target, e.g. /x/a.mp3 downloads into /x/a.mp3.part.
		final File part = new File(file.getPath() + ".part");
		final String acceptHeader = request.getStringExtra(EXTRA_ACCEPT_HEADER);
		final List<String> refusedTypes =
			request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		final LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
		broadcaster.sendBroadcast(result(request, "DOWNLOADING"));

		String error = null;
		boolean done = false;
		HttpURLConnection connection = null;
		try {
			// Checked before connecting, so an existing file without OVERWRITE ends as ERROR with
			// no network traffic.
			if (file.exists() && !request.getBooleanExtra(EXTRA_OVERWRITE, false)) {
				throw new IOException("The file " + file + " already exists");
			}
			connection = (HttpURLConnection) new URL(uriString).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}

			final int code = connection.getResponseCode();
			// Any other code, other 2xx codes included, becomes an ERROR carrying the code and
			// reason phrase.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() +
					" for " + uriString);
			}
			final String type = connection.getContentType();
			// Parameters and case are stripped, e.g. "Audio/MPEG; charset=x" becomes "audio/mpeg",
			// so refused types match only when listed in lowercase; a missing type becomes "".
			final String mimeType = type == null ? "" :
				type.split(";")[0].trim().toLowerCase(Locale.US);
			if (refusedTypes != null && refusedTypes.contains(mimeType)) {
				throw new IOException("Refused MIME type " + mimeType + " for " + uriString);
			}

			// The download goes to a ".part" file first, so a failed one leaves no file behind
			final long totalBytes = Math.max(0, connection.getContentLength());
			long progressBytes = 0;
			long progressTime = System.currentTimeMillis();
			try (InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(part)) {
				final byte[] buffer = new byte[8192];
				int count = in.read(buffer);
				// The cancel check runs once per 8 KiB chunk, so a cancel takes effect at the next
				// chunk, and a uri already cancelled when the loop starts writes nothing.
				while (count >= 0 && !cancelled.contains(uriString)) {
					out.write(buffer, 0, count);
					progressBytes += count;
					// At most one PROGRESS broadcast per 500 ms, e.g. a 5 s download sends about
					// ten of them.
					if (System.currentTimeMillis() - progressTime >= PROGRESS_INTERVAL_MILLIS) {
						progressTime = System.currentTimeMillis();
						final Intent progress = result(request, "PROGRESS");
						progress.putExtra("com.mivorio.disney.song.extra.PROGRESS_BYTES",
							progressBytes);
						// TOTAL_BYTES is 0 when the server sent no length, because
						// getContentLength() returns -1 then.
						progress.putExtra("com.mivorio.disney.song.extra.TOTAL_BYTES", totalBytes);
						broadcaster.sendBroadcast(progress);
					}
					count = in.read(buffer);
				}
				// Only a read that reached end of stream counts as done; leaving the loop through
				// a cancel keeps done false with no error, which later becomes CANCELLED.
				done = count < 0;
			}
			// The rename runs after try-with-resources has closed both streams, so the data is
			// complete when it appears under its final name.
			if (done && !part.renameTo(file)) {
				throw new IOException("Unable to write " + file);
			}
		}
		catch (final IOException e) {
			// Recording a message here is what makes the outcome ERROR rather than CANCELLED;
			// toString() is used when the exception has no message.
			error = e.getMessage() != null ? e.getMessage() : e.toString();
			done = false;
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		if (done) {
			broadcaster.sendBroadcast(result(request, "DOWNLOADED"));
		}
		else {
			// Runs for a cancel and for every error alike, a failed rename included.
			part.delete();
			final Intent failed = result(request, error == null ? "CANCELLED" : "ERROR");
			failed.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, error);
			broadcaster.sendBroadcast(failed);
		}
	}

	/**
	 * A broadcast of the given kind that echoes the extras AudioCacheService reads back.
	 */
	private static Intent result(final Intent request, final String kind) {
		// Extras are read back from the request, so each broadcast carries exactly what its
		// request held; AUTOPLAY defaults to false.
		final Intent intent = new Intent(BROADCAST + kind);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI,
			request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH,
			request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME,
			request.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME));
		intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY,
			request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
		intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT,
			(PendingIntent) request.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT));
		return intent;
	}
}
