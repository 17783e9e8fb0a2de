package com.zalveto.bash;

/**
 * Receives the track info that was asked for.
 */
interface TrackInfoListener {
	void onTrackInfo(Track track);
}
