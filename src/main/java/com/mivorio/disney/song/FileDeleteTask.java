/*
 * Deletes files off the main thread and reduces the outcome for all the given paths to one
 * boolean, handed to an optional callback.
 */
package com.mivorio.disney.song;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths in the background and tells the DeleteCallback on the main
 * thread whether they are gone. A file that was already gone counts as deleted; a null or empty
 * path, or no path at all, counts as a failure. A cancelled task does not call back.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onResult(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(final DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(final String... paths) {
		boolean success = paths != null && paths.length > 0;
		if (success) {
			for (final String path : paths) {
				// A bad path makes the whole result false, but the loop goes on deleting the
				// remaining paths.
				if (path == null || path.length() == 0) {
					success = false;
				}
				else {
					final File file = new File(path);
					// exists() is asked only after delete() fails, so a file that was missing to
					// begin with still counts as deleted.
					if (!file.delete() && file.exists()) {
						success = false;
					}
				}
			}
		}
		return Boolean.valueOf(success);
	}

	@Override
	protected void onPostExecute(final Boolean success) {
		if (callback != null) {
			callback.onResult(success != null && success.booleanValue());
		}
	}
}
