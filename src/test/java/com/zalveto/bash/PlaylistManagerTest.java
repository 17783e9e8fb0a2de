/*
 * Tests the playlist manager service under Robolectric by starting it with intents, then checking
 * the local broadcasts it sends, the static current playlist and status it keeps, and the file it
 * writes. setUp records the manager's broadcasts into one list and clears the shared current
 * playlist. run builds a service, queues every intent in order, drains its worker and then the
 * main looper, and returns the newest recorded broadcast. expandIntent sets an empty playlist as
 * current and builds the EXPAND request that fills it from the track arrays and saves it to FILE,
 * which later loads read back.
 */
package com.zalveto.bash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Action, broadcast and extra names are a prefix plus a name; the extra prefix lacks the
	 * Audio465198 part that the other two carry.
	 */
	private static final String ACTION = "com.zalveto.bash.Audio465198.PlaylistManager.action.";
	private static final String BROADCAST = "com.zalveto.bash.Audio465198.PlaylistManager.broadcast.";
	private static final String EXTRA = "com.zalveto.bash.PlaylistManager.extra.";
	private static final String FILE = "Audio465198_playlist.json";
	private static final String ID = "Audio465198/playlist_892564_367906_465198";
	private final Application context = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver registered in setUp in the order broadcasts are sent, so index 0 is
	 * the test's first broadcast.
	 */
	private List<Intent> broadcasts;

	@Before
	public void setUp() {
		broadcasts = ScreenHost.record(BROADCAST, "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
				"PLAYLIST_EXPANDED", "ERROR");
		// The current playlist is static and would otherwise carry over from an earlier test.
		Audio465198_PlaylistManager.setCurrentPlaylist(null);
	}

	/** Starts the intents on one new manager, waits for its worker and returns the last broadcast */
	private Intent run(Intent... intents) {
		ServiceController<Audio465198_PlaylistManager> controller =
				Robolectric.buildService(Audio465198_PlaylistManager.class).create();
		for (Intent intent : intents) {
			// Each intent only joins the worker's queue here; none is handled until the worker
			// looper is idled.
			controller.withIntent(intent).startCommand(0, 1);
		}
		// The worker looper is read from a private field; idling it handles the queued intents in
		// order. Idling the main looper then delivers the local broadcasts they sent.
		Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
		shadowOf(worker).idle();
		shadowOf(Looper.getMainLooper()).idle();
		controller.destroy();
		// Throws if nothing was recorded.
		return broadcasts.get(broadcasts.size() - 1);
	}

	/** What the screen asks for when no playlist file loads */
	private Intent expandIntent() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, "Audio");
		// The repeat mode set here must come back from the saved file in the load at the end of
		// the first test.
		expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		Audio465198_PlaylistManager.setCurrentPlaylist(expander.build());
		// SAVE_AFTER_EXPANDING makes the manager send PLAYLIST_SAVED after PLAYLIST_EXPANDED, the
		// order the first test checks.
		return new Intent(ACTION + "EXPAND", null, context, Audio465198_PlaylistManager.class)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio465198_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio465198_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio465198_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio465198_track_types)
				.putExtra(EXTRA + "FILENAME", FILE)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	@Test
	public void expandsFromTheArraysSavesAndLoadsInANewInstance() {
		assertTrue(Playlist.isExpandable(context));
		Intent expand = expandIntent();
		// A running player holds the list being expanded, as the screen hands it over.
		ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
		// The player holds the very object that is current, so the assertSame below shows
		// expanding filled that object rather than leaving the player with an old one.
		audio.get().setPlaylist(Audio465198_PlaylistManager.getCurrentPlaylist());
		run(expand);
		assertEquals(BROADCAST + "PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
		assertEquals(ID, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(BROADCAST + "PLAYLIST_SAVED", broadcasts.get(1).getAction());
		assertEquals(PlaylistStatus.SAVED, Audio465198_PlaylistManager.getStatus(context));
		Playlist expanded = Audio465198_PlaylistManager.getCurrentPlaylist();
		// One item per array entry; index 1 and 2 are the second and third tracks.
		assertEquals(3, expanded.size());
		assertEquals("Second Track", expanded.getItem(1).title);
		assertEquals("The third placeholder track.", expanded.getItem(2).description);
		assertEquals(AudioItem.Type.ASSET, expanded.getItem(2).type);
		assertSame(expanded, audio.get().getPlaylist());
		audio.destroy();

		// With no current playlist, the load must build a new one from the file: assertNotSame
		// proves that, and the equality checks show every field survives the save and load.
		Audio465198_PlaylistManager.setCurrentPlaylist(null);
		Intent loaded = run(Audio465198_PlaylistManager.createLoadIntent(context, FILE));
		assertEquals(BROADCAST + "PLAYLIST_LOADED", loaded.getAction());
		// A load of the file just written turns the status from SAVED to FRESH.
		assertEquals(PlaylistStatus.FRESH, Audio465198_PlaylistManager.getStatus(context));
		Playlist playlist = Audio465198_PlaylistManager.getCurrentPlaylist();
		assertNotSame(expanded, playlist);
		assertTrue(playlist.matches(expanded));
		assertEquals(expanded.items, playlist.items);
		assertEquals(expanded.title, playlist.title);
		assertEquals(expanded.folder, playlist.folder);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
		assertEquals(expanded.shuffleMode, playlist.shuffleMode);
	}

	@Test
	public void aMissingOrStaleFileIsNotLoaded() throws Exception {
		Intent missing = run(Audio465198_PlaylistManager.createLoadIntent(context, "missing.json"));
		assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", missing.getAction());
		assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

		run(expandIntent());
		// Sleeping 5 ms makes the saved file older than the 1 ms max age below, so the load
		// reports STALE instead of loading.
		Thread.sleep(5);
		Intent stale = run(new Intent(ACTION + "LOAD").putExtra(EXTRA + "FILENAME", FILE)
				.putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
		assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", stale.getAction());
		assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.STALE, Audio465198_PlaylistManager.getStatus(context));
	}

	@Test
	public void cancelStopsWhatTheManagerWasToDo() {
		// CANCEL queued ahead of EXPAND makes the manager drop the expand: it sends ERROR with
		// CANCELLED_EXPANDING and the current playlist keeps 0 items.
		run(new Intent(ACTION + "CANCEL"), expandIntent());
		assertEquals(BROADCAST + "ERROR", broadcasts.get(0).getAction());
		assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals(0, Audio465198_PlaylistManager.getCurrentPlaylist().size());

		Intent error = run(new Intent(ACTION + "CANCEL"), Audio465198_PlaylistManager.createLoadIntent(context, FILE));
		assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio465198_PlaylistManager.getStatus(context));
	}

	@Test
	public void aPlayWaitingForItsPlaylistPlaysItOnceLoaded() throws Exception {
		run(expandIntent());
		// The shadow media player needs a length for the track it is asked to play: 2000 ms for
		// track_2.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context.getAssets().openFd("track_2.wav")),
				new ShadowMediaPlayer.MediaInfo(2000, 0));
		ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
		// The player fires this when it lacks the playlist named ID, which starts the manager with
		// the load intent.
		PendingIntent load = PendingIntent.getService(context, 0,
				Audio465198_PlaylistManager.createLoadIntent(context, FILE), PendingIntent.FLAG_IMMUTABLE);
		audio.withIntent(new Intent("com.zalveto.bash.audio.action.PLAY")
				.putExtra("com.zalveto.bash.extra.TRACK_INDEX", 1)
				.putExtra("com.zalveto.bash.extra.PLAYLIST_ID", ID)
				.putExtra("com.zalveto.bash.extra.PLAYLIST_LOAD_INTENT", load)).startCommand(0, 1);
		// Stopped, since the playlist it names is not loaded yet.
		assertEquals(AudioService.State.Stopped, audio.get().getState());

		// Runs the load the player started; once it is loaded, the player plays the waiting
		// request.
		run(shadowOf(context).getNextStartedService());
		shadowOf(Looper.getMainLooper()).idle();
		AudioService service = audio.get();
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals(ID, service.getPlaylist().id);
		// TRACK_INDEX 1 picks the second item.
		assertEquals("Second Track", service.getCurrentItem().title);
		audio.destroy();
	}
}
