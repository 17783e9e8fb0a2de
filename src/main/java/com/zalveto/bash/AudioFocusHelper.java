package com.zalveto.bash;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Asks for and gives up audio focus for a player service, and tells it when focus changes. Before
 * API 26 focus is asked for with a gain value; from API 26 with an AudioFocusRequest, the same one
 * that is handed back.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
	private final AudioService service;
	private final AudioManager audioManager;

	AudioFocusHelper(AudioService service) {
		this.service = service;
		audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
	}

	boolean request(int gain) {
		return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, gain)
				== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	boolean request(AudioFocusRequest request) {
		return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	boolean abandon() {
		return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	boolean abandon(AudioFocusRequest request) {
		return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	/**
	 * Any gain gives focus back; a loss that allows ducking lowers the volume; any other loss
	 * pauses, and only a short loss resumes when focus comes back.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
		if (focusChange > 0) {
			service.audioFocus = AudioService.AudioFocus.Focused;
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
			service.audioFocus = AudioService.AudioFocus.NoFocusCanDuck;
		} else {
			service.audioFocus = AudioService.AudioFocus.NoFocus;
		}
		service.onFocusChanged(focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
	}
}
