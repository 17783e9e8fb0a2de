package com.zalveto.bash;

import android.os.AsyncTask;

/**
 * Gets a track's info in the background and hands the outcome to its listener, unless the task
 * was cancelled.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Track> {
	private final TrackInfoTaskListener listener;
	private Throwable error;
	private String failedPage;
	private boolean stopped;

	TrackInfoTask(TrackInfoTaskListener listener) {
		this.listener = listener;
	}

	/**
	 * Reads the track info; may throw, which reaches the listener as an error.
	 */
	abstract Track read(Params source) throws Exception;

	/**
	 * Called from read() when the answer could not be parsed; read() then returns null.
	 */
	final void parsingFailed(boolean stopped, String html) {
		this.stopped = stopped;
		failedPage = html;
	}

	@Override
	protected final Track doInBackground(Params... sources) {
		try {
			return read(sources[0]);
		} catch (Exception e) {
			error = e;
			return null;
		}
	}

	@Override
	protected final void onPostExecute(Track track) {
		if (error != null) {
			listener.onTrackInfoError(error);
		} else if (failedPage != null) {
			listener.onParsingFailed(stopped, failedPage);
		} else {
			listener.onTrackInfo(track);
		}
	}
}
