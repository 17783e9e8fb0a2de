package com.zalveto.bash;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track played from a web address.
 */
final class StreamTrackInfoTask extends TrackInfoTask<String> {
	StreamTrackInfoTask(TrackInfoTaskListener listener) {
		super(listener);
	}

	@Override
	Track read(String url) throws Exception {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		retriever.setDataSource(url, new HashMap<String, String>());
		return TrackMetadataLoader.load(retriever);
	}
}
