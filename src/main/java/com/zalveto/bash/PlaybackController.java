package com.zalveto.bash;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.PowerManager;

import java.io.IOException;

/**
 * The MediaPlayer of one track, and what it can do: a live stream cannot seek.
 */
class PlaybackController {

	enum Command {
		SEEK_TO
	}

	final MediaPlayer mediaPlayer = new MediaPlayer();
	private boolean live;

	/**
	 * Sets the track as the source and starts preparing it; the service hears the player's
	 * prepared, completion and error events. Assets are read from the playlist folder ("" or null
	 * is the asset root), other uris streamed.
	 */
	void open(AudioService service, String folder, AudioItem item) throws IOException {
		live = item.type.isLive();
		mediaPlayer.setAudioAttributes(service.getAudioAttributes());
		mediaPlayer.setWakeMode(service, PowerManager.PARTIAL_WAKE_LOCK);
		mediaPlayer.setOnPreparedListener(service);
		mediaPlayer.setOnCompletionListener(service);
		mediaPlayer.setOnErrorListener(service);
		if (item.isAsset()) {
			String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
			AssetFileDescriptor afd = service.getAssets().openFd(path);
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					mediaPlayer.setDataSource(afd);
				} else {
					mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
			} finally {
				afd.close();
			}
		} else {
			mediaPlayer.setDataSource(item.uri);
		}
		mediaPlayer.prepareAsync();
	}

	boolean supports(Command command) {
		return !live;
	}

	void start() {
		mediaPlayer.start();
	}

	void pause() {
		mediaPlayer.pause();
	}

	void seekTo(int position) {
		mediaPlayer.seekTo(position);
	}

	void setVolume(float volume) {
		mediaPlayer.setVolume(volume, volume);
	}

	int getCurrentPosition() {
		return mediaPlayer.getCurrentPosition();
	}

	int getDuration() {
		return mediaPlayer.getDuration();
	}

	void release() {
		mediaPlayer.release();
	}
}
