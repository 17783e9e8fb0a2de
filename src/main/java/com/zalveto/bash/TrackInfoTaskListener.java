package com.zalveto.bash;

/**
 * Receives the outcome of a TrackInfoTask, on the main thread.
 */
interface TrackInfoTaskListener extends TrackInfoListener {
	/**
	 * The answer was not a status page. stopped is true when asking again will not help (the
	 * server answered with another kind of page), false when the answer was empty.
	 */
	void onParsingFailed(boolean stopped, String html);

	void onTrackInfoError(Throwable t);
}
