/*
 * A media-usage audio service that dispatches soundboard action intents to the matching playback
 * methods inherited from AudioService. When the player is prepared, the state becomes Playing, the
 * notification shows the current title with a playing label, and playback starts. Audio focus is
 * requested and abandoned through focusHelper, and audioFocus records the result. On API 26 and
 * newer this uses a cached AudioFocusRequest; below that it uses a bare transient-may-duck gain.
 * The status, metadata and playback callbacks are empty hooks.
 */
package com.zalveto.bash;

import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

	/**
	 * Built on the first call to getFocusRequest and reused after that, so request and abandon on
	 * API 26+ pass the same object.
	 */
	protected AudioFocusRequest focusRequest = null;
	
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
    	// Received once the player is prepared to start playback.
		
    	setState(State.Playing);
		
		//Get our button's text, then put that in for the notification text
		String descriptor = getCurrentTitle();
		String track = getString(R.string.audio_notification_playing);
		// For a current title of Horn, the text is Horn followed by the playing string in
		// parentheses.
		updateNotification(descriptor + " (" + track + ")");
		
        startPlayer();
    }
    
    @Override
    final int getUsage() {
    	return AudioAttributes.USAGE_MEDIA;
    }
    
    @Override
    final int getContentType() {
    	return AudioAttributes.CONTENT_TYPE_MUSIC;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an action that matches none of the strings, falls through and nothing
        // is done.
        String action = null;
        if (intent != null) {
            action = intent.getAction();
            if ("com.zalveto.bash.soundboard.action.PLAY".equals(action)) {
            	play(intent);
            } else if ("com.zalveto.bash.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.zalveto.bash.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.zalveto.bash.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.zalveto.bash.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.zalveto.bash.soundboard.action.URL".equals(action)) {
                playFromUrl(intent);
            } else if ("com.zalveto.bash.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.zalveto.bash.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // commands are still pending.
        return START_NOT_STICKY;
    }
    
    @Override
    final void play(Intent intent) {
    	// Playing again while already playing first rewinds the current player to 0, but only when
    	// it supports seeking; the base play then handles the intent.
    	if (state == State.Playing && player != null &&
    			player.supports(PlaybackController.Command.SEEK_TO)) {
			player.seekTo(0);
		}
    	
    	super.play(intent);
    }
    
    @Override
    protected final void onStatusChanged(String status) {
	}
    
    @Override
    protected final void onMetadataChanged(String key, long value) {
    }
    
    @Override
	protected final void onPlaybackStarted() {
    	//No implementation necessary
	}
	
    @Override
	protected final void onPlaybackPaused() {
    	//No implementation necessary
	}
	
    @Override
	protected final void onPlaybackStopped() {
	}
	
	@Override
	protected final void onPlaybackCompleted() {
	}
	
    @Override
	final void abandonFocus() {
    	//If we have audio focus, release it.  If we don't, do nothing.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        	// audioFocus is cleared only when the helper reports that the abandon succeeded; a
        	// failed abandon leaves it Focused.
        	if (audioFocus == AudioService.AudioFocus.Focused &&
        			focusHelper != null &&
        			focusHelper.abandon(getFocusRequest())) {
        		audioFocus = AudioService.AudioFocus.NoFocus;
        	}
    	} else {
        	if (audioFocus == AudioService.AudioFocus.Focused &&
        			focusHelper != null &&
        			focusHelper.abandon()) {
        		audioFocus = AudioService.AudioFocus.NoFocus;
        	}
    	}
    }
    
    @Override
    final void requestFocus() {
    	//If we don't already have focus, try to get it.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        	// Requests only when not already Focused, so repeated calls do not send a second
        	// request.
        	if (audioFocus != AudioService.AudioFocus.Focused &&
        			focusHelper != null &&
        			focusHelper.request(getFocusRequest())) {
        		audioFocus = AudioService.AudioFocus.Focused;
        	}
    	} else {
        	// Before API 26 the gain is passed on its own, the same one getFocusRequest builds
        	// with.
        	if (audioFocus != AudioService.AudioFocus.Focused &&
        			focusHelper != null &&
        			focusHelper.request(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
        		audioFocus = AudioService.AudioFocus.Focused;
        	}
    	}
    }
	
    @Override
    final AudioFocusRequest getFocusRequest() {
    	if (focusRequest == null) {
    		AudioFocusRequest.Builder builder = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
    		builder.setAudioAttributes(getAudioAttributes());
    		// With delayed gain allowed and pause-when-ducked set, the system may grant focus
    		// later and reports ducking to the listener instead of lowering the volume itself.
    		builder.setAcceptsDelayedFocusGain(true);
    		builder.setWillPauseWhenDucked(true);
    		// focusHelper is read only when the request is first built; because the request is
    		// cached, a later change to focusHelper does not reach it.
    		builder.setOnAudioFocusChangeListener(focusHelper);
    		focusRequest = builder.build();
    	}
    	
    	return focusRequest;
    }
    
    
    @Override
    public IBinder onBind(Intent intent) {
    	// Each bind returns a new binder that wraps this service.
    	return new ServiceBinder<> (this);
    }
    
	@Override
	public final String getPlayAction() {
		// These strings match the ones onStartCommand compares, so intents built from them reach
		// the matching branch.
		return "com.zalveto.bash.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {
		return "com.zalveto.bash.soundboard.action.PAUSE";
	}
	
	@Override
	public final String getStopAction() {
		return "com.zalveto.bash.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction() {
		return "com.zalveto.bash.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction() {
		return "com.zalveto.bash.soundboard.action.REWIND";
	}
}
