/*
 * Implements TrackInfoTask's read for asset descriptors: MediaMetadataRetriever reads the file and
 * TrackMetadataLoader builds the Track, and the descriptor is closed whether or not reading
 * succeeds.
 */
package com.zalveto.bash;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a track among the app's assets.
 */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
	AssetTrackInfoTask(TrackInfoTaskListener listener) {
		super(listener);
	}

	@Override
	Track read(AssetFileDescriptor afd) throws Exception {
		try {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			// An asset may lie inside a larger file, so the retriever gets the offset and length
			// of its part, not the whole descriptor.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return TrackMetadataLoader.load(retriever);
		} finally {
			afd.close();
		}
	}
}
