package com.zalveto.bash;

import android.media.MediaMetadataRetriever;

/**
 * Loads the tags of an audio file or stream into a Track.
 */
final class TrackMetadataLoader {
	private TrackMetadataLoader() {
	}

	/**
	 * Receives a loaded track, or the answer text and a negative code when loading failed.
	 */
	interface Callback {
		void onTrack(Track track);

		void onError(String text, int code);
	}

	/**
	 * Reads the tags the retriever found; Track.empty() when it found none. The retriever is
	 * released.
	 */
	static Track load(MediaMetadataRetriever retriever) throws Exception {
		try {
			String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
			if (title == null && artist == null && album == null && year == null) {
				return Track.empty();
			}
			Track track = new Track();
			track.online = 1;
			track.description = title != null ? title : "";
			track.artist = artist != null ? artist : "";
			track.album = album != null ? album : "";
			track.year = year != null ? year : "";
			track.bitrate = bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0;
			return track;
		} finally {
			retriever.release();
		}
	}
}
