/*
 * Robolectric tests of the playback services and of Playlist's navigation rules. setUp calls
 * ScreenHost.addTrackLengths and has ScreenHost.record collect each broadcast with the listed
 * actions under the BROADCAST prefix. send clears that list, delivers one start command and idles
 * the main looper, so told then lists only what that command caused, states by their STATE extra
 * and other broadcasts by action suffix. The service tests give a service a playlist from the
 * app's track arrays and drive it by intents and looper time; the last test moves a Playlist
 * directly, with no service.
 */
package com.zalveto.bash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * Prefix of the soundboard's command actions, to which the test appends PLAY, PAUSE, SKIP and
	 * the rest.
	 */
	private static final String SOUNDBOARD = "com.zalveto.bash.soundboard.action.";
	/**
	 * Prefix that told strips from broadcast actions, so it must match the one record was given.
	 */
	private static final String BROADCAST = "com.zalveto.bash.broadcast.";
	private final Application context = RuntimeEnvironment.getApplication();
	/**
	 * Filled by ScreenHost.record as broadcasts arrive; send and the end-of-track test clear it to
	 * look at one stretch alone.
	 */
	private List<Intent> broadcasts;

	@Before
	public void setUp() throws Exception {
		ScreenHost.addTrackLengths();
		broadcasts = ScreenHost.record(BROADCAST, "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
				"TRACK_CHANGED", "ERROR");
	}

	/** The first tracks of the app's arrays */
	private Playlist playlist(int tracks) {
		// Only the files array is cut to the first tracks entries; titles, descriptions and types
		// pass whole, and Arrays.copyOf pads with nulls if tracks exceeds the array's length.
		Resources res = context.getResources();
		return new Playlist.PlaylistExpander("test", "Test").setTracks(
				Arrays.copyOf(res.getStringArray(R.array.Audio465198_track_files), tracks),
				res.getStringArray(R.array.Audio465198_track_titles),
				res.getStringArray(R.array.Audio465198_track_descriptions),
				res.getStringArray(R.array.Audio465198_track_types)).build();
	}

	private void send(ServiceController<?> controller, Intent intent) {
		broadcasts.clear();
		// Flags 0 and start id 1 go with every command; idling afterwards runs what the command
		// posted before told is read.
		controller.withIntent(intent).startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The STATE extras of the broadcasts since the last intent, then the other broadcasts' names */
	private List<String> told() {
		// A PLAY, for example, gives Preparing, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, Playing,
		// where the two entries carrying a STATE extra appear by value.
		List<String> told = new ArrayList<>();
		for (Intent intent : broadcasts) {
			String state = intent.getStringExtra("com.zalveto.bash.extra.STATE");
			told.add(state != null ? state : intent.getAction().substring(BROADCAST.length()));
		}
		return told;
	}

	private static String notificationText(AudioService service) {
		// String.valueOf turns a null content text into "null" rather than throwing.
		return String.valueOf(shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());
	}

	@Test
	public void soundboardPlaysPausesSkipsRewindsAndStops() {
		ServiceController<SoundboardService> controller = Robolectric.buildService(SoundboardService.class).create();
		// The soundboard's binder yields the service itself, so the test can set its playlist and
		// read its state directly.
		@SuppressWarnings("unchecked")
		SoundboardService service = ((ServiceBinder<SoundboardService>) controller.get()
				.onBind(new Intent(context, SoundboardService.class))).serviceRef.get();
		service.setPlaylist(playlist(2));

		send(controller, new Intent(SOUNDBOARD + "PLAY").putExtra("com.zalveto.bash.extra.TRACK_INDEX", 0));
		assertEquals(Arrays.asList("Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "Playing"), told());
		assertEquals("First Track", broadcasts.get(2).getStringExtra("com.zalveto.bash.extra.NOW_PLAYING_TEXT"));
		assertEquals("First Track (playing)", notificationText(service));
		assertTrue(service.isPlaying());

		// Pausing takes the service out of the foreground.
		send(controller, new Intent(SOUNDBOARD + "PAUSE"));
		assertEquals(Arrays.asList("Paused"), told());
		assertTrue(shadowOf(service).isForegroundStopped());
		send(controller, new Intent(SOUNDBOARD + "PLAY_IF_PAUSED"));
		assertEquals(Arrays.asList("Playing"), told());
		assertEquals("First Track", service.getCurrentItem().title);

		send(controller, new Intent(SOUNDBOARD + "SKIP"));
		assertEquals(Arrays.asList("Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "Playing"), told());
		assertEquals("Second Track (playing)", notificationText(service));
		assertEquals(1, service.getPlaylist().getCurrentIndex());

		// 1500 ms of looper time move the position to 1500, so REWIND's return to 0 shows, with
		// only a position broadcast.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(1500, service.getCurrentPosition());
		send(controller, new Intent(SOUNDBOARD + "REWIND"));
		assertEquals(Arrays.asList("POSITION_CHANGED"), told());
		assertEquals(0, service.getCurrentPosition());

		// Stopping reports position -1 and abandons the service's own focus request.
		send(controller, new Intent(SOUNDBOARD + "STOP"));
		assertEquals(Arrays.asList("Stopped"), told());
		assertEquals(-1, service.getCurrentPosition());
		ShadowAudioManager audio = shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
		assertSame(service.getFocusRequest(), audio.getLastAbandonedAudioFocusRequest());
		controller.destroy();
	}

	@Test
	public void focusLossPausesDuckingGoesOnAndFocusBackResumes() {
		ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
		AudioService service = controller.get();
		service.setPlaylist(playlist(1));
		send(controller, new Intent(service.getPlayAction()).putExtra("com.zalveto.bash.extra.TRACK_INDEX", 0));
		ShadowAudioManager audio = shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
		// Playing requests audio focus with the service's own request object.
		assertSame(service.getFocusRequest(), audio.getLastAudioFocusRequest().audioFocusRequest);

		// A duck keeps playing, a transient loss pauses, and a gain after it resumes.
		service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		assertTrue(service.isPlaying());
		service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertTrue(service.isPaused());
		service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPlaying());
		// After a permanent loss a later gain leaves the service paused.
		service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPaused());
		controller.destroy();
	}

	@Test
	public void atTheEndOfATrackThePlayerFollowsTheRepeatMode() {
		ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
		AudioService service = controller.get();
		Playlist playlist = playlist(2);
		service.setPlaylist(playlist);
		// Playback starts on index 1, the last of two tracks.
		send(controller, new Intent(service.getPlayAction()).putExtra("com.zalveto.bash.extra.TRACK_INDEX", 1));

		// With single-track repeat the end of the track restarts it at index 1.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
		// With repeat all the end of the last track wraps to the first.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals("First Track", service.getCurrentItem().title);
		assertTrue(service.isPlaying());

		// Clearing the list keeps only what follows the repeat change; after 1000 ms the first
		// track has given way to the second, and at the end of that last track the service stops,
		// its final broadcast being Stopped.
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		broadcasts.clear();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals("Second Track", service.getCurrentItem().title);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertTrue(service.isStopped());
		assertEquals("Stopped", told().get(told().size() - 1));
		controller.destroy();
	}

	@Test
	public void nextAndPreviousFollowTheRepeatModeAndTheShuffleOrder() {
		Playlist playlist = playlist(3);
		// A manual next on a new playlist lands on index 0, and previous from 0 returns false with
		// repeat off.
		assertTrue(playlist.moveToNext(Playlist.NextReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		assertFalse(playlist.moveToPrevious());
		playlist.setCurrentIndex(2);
		// From the last index a completed track has nothing to move to.
		assertFalse(playlist.moveToNext(Playlist.NextReason.COMPLETED));
		assertTrue(playlist.moveToPrevious());
		assertEquals(1, playlist.getCurrentIndex());

		// Single-track repeat holds only for a completed track: COMPLETED stays on 1, while MANUAL
		// moves 1 to 2 and then fails at the end.
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(playlist.moveToNext(Playlist.NextReason.COMPLETED));
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(playlist.moveToNext(Playlist.NextReason.MANUAL));
		assertFalse(playlist.moveToNext(Playlist.NextReason.MANUAL));
		assertEquals(2, playlist.getCurrentIndex());

		// Repeat all wraps both ways: COMPLETED goes from 2 to 0, and previous from 0 back to 2.
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(playlist.moveToNext(Playlist.NextReason.COMPLETED));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.moveToPrevious());
		assertEquals(2, playlist.getCurrentIndex());

		// With order 2, 0, 1 and index 2, next goes to 0, the entry after 2, previous goes back to
		// 2 and again wraps to 1, the last in the order; with repeat off, COMPLETED at that last
		// entry fails.
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffleOrder = Arrays.asList(2, 0, 1);
		assertTrue(playlist.moveToNext(Playlist.NextReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.moveToPrevious());
		assertTrue(playlist.moveToPrevious());
		assertEquals(1, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		assertFalse(playlist.moveToNext(Playlist.NextReason.COMPLETED));

		// shuffle yields a permutation of 0 to 2, checked by sorting a copy.
		playlist.shuffle();
		List<Integer> order = new ArrayList<>(playlist.shuffleOrder);
		java.util.Collections.sort(order);
		assertEquals(Arrays.asList(0, 1, 2), order);
	}
}
