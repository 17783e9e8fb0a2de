package com.zalveto.bash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
	private AudioService audio;
	private Audio465198 screen;

	@Before
	public void setUp() throws Exception {
		audio = ScreenHost.start();
	}

	@After
	public void tearDown() {
		ScreenHost.finish();
	}

	private Audio465198 launch() {
		ActivityController<Audio465198> controller = Robolectric.buildActivity(Audio465198.class).setup();
		ScreenHost.settle();
		screen = controller.get();
		return screen;
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private View row(int index) {
		return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		ScreenHost.settle();
	}

	private Menu menu() {
		screen.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	private void choose(int id) {
		menu().performIdentifierAction(id, 0);
		ScreenHost.settle();
	}

	private static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void launchListsTheTracksWithNoTrackPlaying() {
		launch();
		assertEquals("Audio", screen.getTitle().toString());
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount());
		assertEquals("Third Track", ((TextView) row(2)).getText().toString());
		assertEquals("No track", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertTrue(shown(R.id.play));
	}

	@Test
	public void tappingATrackPlaysItAndTheControlsFollow() {
		launch();
		row(1).performClick();
		ScreenHost.settle();
		assertEquals(AudioService.State.Playing, audio.getState());
		assertEquals("Second Track", audio.getCurrentItem().title);
		assertEquals("Second Track", text(R.id.track_title));
		assertEquals("0:02", text(R.id.time_total));
		assertEquals(2000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
		assertTrue(shown(R.id.pause));
		assertTrue(!shown(R.id.play));
		assertEquals("Second Track", shadowOf(shadowOf(audio).getLastForegroundNotification())
				.getContentText());
	}

	@Test
	public void theControlsPauseBlinkPlayMoveAndStop() {
		launch();
		row(0).performClick();
		ScreenHost.settle();
		click(R.id.pause);
		assertEquals(AudioService.State.Paused, audio.getState());
		assertTrue(shown(R.id.play));
		idleFor(500);
		assertTrue(!shown(R.id.time_current));
		idleFor(500);
		assertTrue(shown(R.id.time_current));

		click(R.id.play);
		assertEquals(AudioService.State.Playing, audio.getState());
		click(R.id.next);
		assertEquals("Second Track", audio.getCurrentItem().title);
		click(R.id.prev);
		assertEquals("First Track", audio.getCurrentItem().title);

		choose(R.id.stop);
		assertEquals(AudioService.State.Stopped, audio.getState());
		assertTrue(shown(R.id.play));
		click(R.id.next);
		assertEquals(1, audio.getPlaylist().getCurrentIndex());
		assertEquals(AudioService.State.Stopped, audio.getState());
	}

	@Test
	public void draggingTheSeekBarSeeksAndTheTimeFollows() {
		launch();
		row(2).performClick();
		ScreenHost.settle();
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
		ScreenHost.settle();
		assertEquals(1000, audio.getCurrentPosition());
		assertEquals("0:01", text(R.id.time_current));
		idleFor(1000);
		assertTrue(seekBar.getProgress() > 1000);
		assertEquals(TimeFormatter.format(seekBar.getProgress()), text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatToggleAreSavedAndComeBack() {
		launch();
		ImageButton shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
		Object inactive = shuffle.getColorFilter();
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertNotEquals(inactive, shuffle.getColorFilter());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
		click(R.id.indicator_repeat);
		assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
		assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
		choose(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

		launch();
		assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
		choose(R.id.repeat_mode_single);
		row(0).performClick();
		ScreenHost.settle();
		idleFor(1500);
		assertEquals("First Track", audio.getCurrentItem().title);
		assertTrue(audio.isPlaying());
	}
}
