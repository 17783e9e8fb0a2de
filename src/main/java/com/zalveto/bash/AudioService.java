package com.zalveto.bash;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the tracks of a playlist one at a time, with a notification while playing. Clients bind it
 * to read its state and start it with its actions; it tells them what it does through local
 * broadcasts. Subclasses may change the actions and hook into its moments.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum State {
		Preparing,
		Playing,
		Paused,
		Stopped
	}

	/**
	 * NoFocusCanDuck: another app sounds for a while, and this one may go on quietly.
	 */
	public enum AudioFocus {
		NoFocus,
		NoFocusCanDuck,
		Focused
	}

	static final String EXTRA_TRACK_INDEX = "com.zalveto.bash.extra.TRACK_INDEX";
	static final String EXTRA_PLAYLIST_ID = "com.zalveto.bash.extra.PLAYLIST_ID";
	static final String EXTRA_TITLE = "com.zalveto.bash.extra.TITLE";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.zalveto.bash.extra.PLAYLIST_LOAD_INTENT";
	private static final String CHANNEL_ID = "playback";
	private static final int NOTIFICATION_ID = 1;
	private static final float DUCK_VOLUME = 0.2f;

	/**
	 * The services running, for a reloaded playlist to be handed to. Used on the main thread only.
	 */
	private static final List<AudioService> running = new ArrayList<>();

	protected State state = State.Stopped;
	PlaybackController player;
	AudioFocus audioFocus = AudioFocus.NoFocus;
	AudioFocusHelper focusHelper;
	/**
	 * The track a PLAY starts at when it names no valid track and no track is current.
	 */
	public int startIndex;
	private Playlist playlist;
	private AudioItem currentItem;
	/** Whether a track may be played from the audio cache */
	private boolean cacheEnabled;
	private boolean resumeOnFocus;
	private String notificationText;
	private AudioFocusRequest playbackFocusRequest;
	/** The playlist a PLAY waits for, and the track it asked for */
	private String pendingPlaylistId;
	private int pendingIndex;

	@Override
	public void onCreate() {
		super.onCreate();
		focusHelper = new AudioFocusHelper(this);
		running.add(this);
	}

	@Override
	public void onDestroy() {
		running.remove(this);
		releasePlayer();
		abandonFocus();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			play(intent);
		} else if (getPauseAction().equals(action)) {
			pause(true);
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getPreviousAction().equals(action)) {
			previous();
		} else if (getNextAction().equals(action) || getSkipAction().equals(action)) {
			skip();
		} else if (getRewindAction().equals(action)) {
			rewind();
		}
		return START_NOT_STICKY;
	}

	public String getPlayAction() {
		return "com.zalveto.bash.audio.action.PLAY";
	}

	public String getPauseAction() {
		return "com.zalveto.bash.audio.action.PAUSE";
	}

	public String getStopAction() {
		return "com.zalveto.bash.audio.action.STOP";
	}

	public String getPreviousAction() {
		return "com.zalveto.bash.audio.action.PREVIOUS";
	}

	public String getNextAction() {
		return "com.zalveto.bash.audio.action.NEXT";
	}

	public String getSkipAction() {
		return "com.zalveto.bash.audio.action.SKIP";
	}

	public String getRewindAction() {
		return "com.zalveto.bash.audio.action.REWIND";
	}

	/**
	 * Plays TRACK_INDEX of the playlist; a paused track asked for again goes on. When the intent
	 * names another playlist than the one held, its PLAYLIST_LOAD_INTENT is sent and the track is
	 * played once the loaded playlist is handed over (onPlaylistLoaded).
	 */
	void play(Intent intent) {
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			if (loadIntent != null) {
				pendingPlaylistId = playlistId;
				pendingIndex = index;
				String title = intent.getStringExtra(EXTRA_TITLE);
				if (title != null) {
					setNowPlayingText(title);
				}
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					pendingPlaylistId = null;
				}
			}
			return;
		}
		playIndex(index);
	}

	private void playIndex(int index) {
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(index)) {
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : startIndex;
		}
		if (!playlist.isValidIndex(index)) {
			return;
		}
		if (state != State.Stopped && AudioItem.isSame(playlist.getItem(index), currentItem)) {
			if (state == State.Paused) {
				resume();
			}
			return;
		}
		playlist.setCurrentIndex(index);
		startTrack();
	}

	/**
	 * Plays the address in the intent's data alone, as a playlist of one track.
	 */
	void playFromUrl(Intent intent) {
		String url = intent.getDataString();
		if (url == null) {
			return;
		}
		String title = intent.getStringExtra(EXTRA_TITLE);
		playlist = new Playlist.PlaylistExpander(url, title).setTracks(new String[]{url},
				new String[]{title != null ? title : url}, null, new String[]{AudioItem.Type.URL.name()}).build();
		playlist.setCurrentIndex(0);
		startTrack();
	}

	/**
	 * Prepares the playlist's current track; onPrepared starts it.
	 */
	private void startTrack() {
		releasePlayer();
		currentItem = playlist.getCurrentItem();
		setState(State.Preparing);
		notifyClients(new Intent("com.zalveto.bash.broadcast.TRACK_CHANGED"));
		setNowPlayingText(currentItem.title);
		player = new PlaybackController();
		try {
			player.open(this, playlist.folder, currentItem);
		} catch (IOException e) {
			e.printStackTrace();
			error();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		setState(State.Playing);
		onMetadataChanged(MediaMetadata.METADATA_KEY_DURATION, getDuration());
		updateNotification(getNowPlayingText());
		startPlayer();
	}

	void startPlayer() {
		requestFocus();
		player.start();
		onPlaybackStarted();
	}

	private void resume() {
		setState(State.Playing);
		startPlayer();
		updateNotification(notificationText);
	}

	/**
	 * Pauses a playing track; with toggle, a paused one goes on.
	 */
	void pause(boolean toggle) {
		if (state == State.Playing) {
			player.pause();
			setState(State.Paused);
			onPlaybackPaused();
			stopForeground(false);
		} else if (toggle && state == State.Paused) {
			resume();
		}
	}

	void pauseIfPlaying() {
		pause(false);
	}

	void playIfPaused(Intent intent) {
		if (state == State.Paused) {
			play(intent);
		}
	}

	void stop() {
		releasePlayer();
		if (state != State.Stopped) {
			setState(State.Stopped);
			onPlaybackStopped();
		}
		abandonFocus();
		stopForeground(true);
		stopSelf();
	}

	/**
	 * The next track in playing order. A stopped player only moves the playlist's cursor.
	 */
	void skip() {
		if (playlist != null && playlist.moveToNext(Playlist.NextReason.MANUAL)) {
			playMoved();
		}
	}

	void previous() {
		if (playlist != null && playlist.moveToPrevious()) {
			playMoved();
		}
	}

	private void playMoved() {
		if (state == State.Stopped) {
			notifyClients(new Intent("com.zalveto.bash.broadcast.TRACK_CHANGED"));
			// Told as a state change too, as that is when a screen redraws its list's mark.
			setState(state);
		} else {
			startTrack();
		}
	}

	/**
	 * Back to the start of the track.
	 */
	void rewind() {
		seekTo(0);
	}

	public void seekTo(int position) {
		if (isPrepared() && player.supports(PlaybackController.Command.SEEK_TO)) {
			player.seekTo(position);
			Intent intent = new Intent("com.zalveto.bash.broadcast.POSITION_CHANGED");
			intent.putExtra("com.zalveto.bash.extra.SEEK_POSITION", position);
			notifyClients(intent);
		}
	}

	/**
	 * At a track's end the playlist moves on by its repeat and shuffle modes, or playback stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		onPlaybackCompleted();
		if (playlist != null && playlist.moveToNext(Playlist.NextReason.COMPLETED)) {
			startTrack();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		error();
		return true;
	}

	private void error() {
		String message = getString(R.string.audio_error_playing, getCurrentTitle());
		stop();
		Intent intent = new Intent("com.zalveto.bash.broadcast.ERROR");
		intent.putExtra("com.zalveto.bash.extra.ERROR_MESSAGE", message);
		notifyClients(intent);
		onStatusChanged(message);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	protected void setState(State state) {
		this.state = state;
		if (playlist != null) {
			playlist.playerState = state;
		}
		Intent intent = new Intent("com.zalveto.bash.broadcast.STATE_CHANGED");
		intent.putExtra("com.zalveto.bash.extra.STATE", state.name());
		notifyClients(intent);
	}

	private void setNowPlayingText(String text) {
		Intent intent = new Intent("com.zalveto.bash.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra("com.zalveto.bash.extra.NOW_PLAYING_TEXT", text);
		notifyClients(intent);
		onStatusChanged(text);
	}

	private void notifyClients(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Shows text in the service's notification and keeps the service in the foreground.
	 */
	void updateNotification(String text) {
		notificationText = text;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_channel),
							NotificationManager.IMPORTANCE_LOW));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_play_black_24dp)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(text)
				.setOngoing(true);
		Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (launch != null) {
			launch.putExtra("fromNotification", true);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, launch,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		startForeground(NOTIFICATION_ID, builder.build());
	}

	/**
	 * Called by focusHelper once audioFocus has changed: a loss pauses, ducking lowers the volume,
	 * and focus back after a short loss resumes at full volume.
	 */
	void onFocusChanged(boolean transientLoss) {
		if (audioFocus == AudioFocus.NoFocus) {
			resumeOnFocus = transientLoss && state == State.Playing;
			pause(false);
		} else if (player != null) {
			player.setVolume(audioFocus == AudioFocus.Focused ? 1.0f : DUCK_VOLUME);
			if (audioFocus == AudioFocus.Focused && resumeOnFocus && state == State.Paused) {
				resumeOnFocus = false;
				resume();
			}
		}
	}

	void requestFocus() {
		if (audioFocus != AudioFocus.Focused && focusHelper != null
				&& (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? focusHelper.request(getFocusRequest())
						: focusHelper.request(AudioManager.AUDIOFOCUS_GAIN))) {
			audioFocus = AudioFocus.Focused;
		}
	}

	void abandonFocus() {
		if (audioFocus == AudioFocus.Focused && focusHelper != null
				&& (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? focusHelper.abandon(getFocusRequest())
						: focusHelper.abandon())) {
			audioFocus = AudioFocus.NoFocus;
		}
	}

	/**
	 * Built once, so focus is given up with the request it was asked for with.
	 */
	AudioFocusRequest getFocusRequest() {
		if (playbackFocusRequest == null) {
			playbackFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setAudioAttributes(getAudioAttributes())
					.setOnAudioFocusChangeListener(focusHelper)
					.build();
		}
		return playbackFocusRequest;
	}

	AudioAttributes getAudioAttributes() {
		return new AudioAttributes.Builder().setUsage(getUsage()).setContentType(getContentType()).build();
	}

	/**
	 * The usage of the audio attributes.
	 */
	int getUsage() {
		return AudioAttributes.USAGE_MEDIA;
	}

	/**
	 * The content type of the audio attributes.
	 */
	int getContentType() {
		return AudioAttributes.CONTENT_TYPE_MUSIC;
	}

	/** The text of the now playing line, or an error message, changed */
	protected void onStatusChanged(String status) {
	}

	/** A track's metadata is known, such as its duration */
	protected void onMetadataChanged(String key, long value) {
	}

	protected void onPlaybackStarted() {
	}

	protected void onPlaybackPaused() {
	}

	protected void onPlaybackStopped() {
	}

	/** A track played to its end */
	protected void onPlaybackCompleted() {
	}

	public State getState() {
		return state;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setCacheEnabled(boolean enabled) {
		cacheEnabled = enabled;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	String getCurrentTitle() {
		return currentItem != null ? currentItem.title : "";
	}

	public String getNowPlayingText() {
		return currentItem != null ? currentItem.title : getString(R.string.no_track);
	}

	public boolean isPrepared() {
		return player != null && (state == State.Playing || state == State.Paused);
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	/**
	 * Whether the current track comes over the network rather than from the assets.
	 */
	public boolean isStreaming() {
		return currentItem != null && !currentItem.isAsset();
	}

	/**
	 * In milliseconds; -1 when no track is prepared.
	 */
	public int getCurrentPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * The playlist manager loaded a playlist from its file.
	 */
	static void onPlaylistLoaded(Playlist playlist) {
		handOver(playlist);
	}

	/**
	 * The playlist manager expanded a playlist from the track arrays.
	 */
	static void onPlaylistExpanded(Playlist playlist) {
		handOver(playlist);
	}

	/**
	 * Called on the manager's thread; the running services take the playlist on the main thread.
	 */
	private static void handOver(final Playlist loaded) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (AudioService service : new ArrayList<>(running)) {
					service.takePlaylist(loaded);
				}
			}
		});
	}

	/**
	 * The playlist a PLAY waits for is played from the track asked for; a new copy of the playlist
	 * being played replaces it, on the track being played.
	 */
	private void takePlaylist(Playlist loaded) {
		if (loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
			pendingPlaylistId = null;
			playlist = loaded;
			playIndex(pendingIndex);
		} else if (loaded != playlist && loaded.matches(playlist)) {
			for (int i = 0; i < loaded.size(); i++) {
				if (AudioItem.isSame(loaded.getItem(i), currentItem)) {
					loaded.setCurrentIndex(i);
					break;
				}
			}
			loaded.playerState = state;
			playlist = loaded;
		}
	}
}
