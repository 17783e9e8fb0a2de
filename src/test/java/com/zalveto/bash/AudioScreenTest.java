/*
 * Robolectric tests drive the Audio465198 activity and check its views, menus, dialogs, toasts and
 * started intents against the AudioService that ScreenHost.start hands back. Each test builds a
 * fresh activity with launch and then acts through helpers such as click, choose and
 * contextChoose, which call ScreenHost.settle so posted work has run before anything is asserted.
 * setUp starts a loopback HttpServer on a free port and tearDown stops it; the server answers
 * whatever serve registers, and url builds addresses to it. savePlaylist writes the playlist file
 * the screen reads, so a test calls it before launch.
 */
package com.zalveto.bash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.database.Cursor;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
	/**
	 * Playlist id that savePlaylist gives the expander when it writes the file the screen loads.
	 */
	private static final String ID = "Audio465198/playlist_892564_367906_465198";
	/**
	 * Storage permission that tests grant, expect as the first one requested, and hand back as
	 * denied or granted.
	 */
	private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
	/**
	 * Service the screen plays through; tests read its state, current item and modes after acting
	 * on the views.
	 */
	private AudioService audio;
	private HttpServer server;
	/**
	 * Kept so a test can recreate the same activity; each launch replaces it along with screen.
	 */
	private ActivityController<Audio465198> controller;
	/**
	 * Every view helper looks up in this activity, so after a second launch or a recreate it must
	 * be reassigned or the helpers read the old one.
	 */
	private Audio465198 screen;

	@Before
	public void setUp() throws Exception {
		audio = ScreenHost.start();
		// Port 0 lets the system pick a free port, which url reads back from getAddress; a backlog
		// of 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
	}

	@After
	public void tearDown() {
		// A delay of 0 stops at once instead of waiting for open exchanges to finish.
		server.stop(0);
		ScreenHost.finish();
	}

	private Audio465198 launch() {
		// setup takes the activity through create, start and resume to a visible state; settle
		// then lets queued work finish before the first assertions.
		controller = Robolectric.buildActivity(Audio465198.class).setup();
		ScreenHost.settle();
		screen = controller.get();
		return screen;
	}

	private String text(int id) {
		// Throws ClassCastException when the view is not a TextView.
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		// Only VISIBLE counts; INVISIBLE and GONE both read as hidden, which the blink check
		// relies on.
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private View row(int index) {
		// The index counts laid-out children, not adapter positions, so it matches a track's
		// position only while the list sits at the top; the long-list test uses
		// findViewHolderForAdapterPosition instead.
		return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		ScreenHost.settle();
	}

	private Menu menu() {
		// Invalidating and then idling the main looper rebuilds the toolbar menu from the current
		// state, so checked items and action views read afterwards are up to date.
		screen.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	private void choose(int id) {
		// Flags 0 runs the item as a tap on it would.
		menu().performIdentifierAction(id, 0);
		ScreenHost.settle();
	}

	/** Saves the playlist the screen loads: the first track of the arrays, then these tracks */
	private static void savePlaylist(AudioItem... tracks) throws Exception {
		// Only one asset track comes from the expander and the given tracks follow it, so the
		// first argument becomes row 1; a single live item saved here, for example, appears at row
		// 1.
		Playlist playlist = new Playlist.PlaylistExpander(ID, "Audio").setTracks(new String[]{"track_1.wav"},
				new String[]{"First Track"}, new String[]{"The first placeholder track."}, new String[]{"asset"}).build();
		playlist.items.addAll(Arrays.asList(tracks));
		// Mode 0 is private and replaces any file left by an earlier save.
		DataOutputStream out = new DataOutputStream(ScreenHost.app().openFileOutput("Audio465198_playlist.json", 0));
		new Playlist.PlaylistFile(playlist).write(out);
		out.close();
	}

	/** Long-presses a row and chooses the entry of the context menu with this title */
	private void contextChoose(int index, String title) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// The row fills the builder as it would for a long press.
		row(index).createContextMenu(menu);
		// The first entry whose title matches is selected and the search ends there.
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(menu.getItem(i).getTitle().toString())) {
				screen.onContextItemSelected(menu.getItem(i));
				ScreenHost.settle();
				return;
			}
		}
		// Reached only when no title matches, so a renamed or missing entry fails the test here.
		throw new AssertionError("No " + title);
	}

	/** Answers requests for path with the bodies in turn, the last one from then on */
	private void serve(final String path, final String type, final String... bodies) {
		// With bodies "a" and "", the first request polls "a" while two remain and every later
		// request peeks "" without removing it; at least one body is needed, since peek on an
		// empty deque returns null.
		final Deque<String> answers = new ArrayDeque<>(Arrays.asList(bodies));
		server.createContext(path, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] bytes = (answers.size() > 1 ? answers.poll() : answers.peek()).getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", type);
				// The length is sent up front; for an empty body it is 0, which HttpServer sends
				// as chunked encoding with no data.
				exchange.sendResponseHeaders(200, bytes.length);
				exchange.getResponseBody().write(bytes);
				exchange.close();
			}
		});
	}

	private String url(String path) {
		// Reads the port bound in setUp, so the address is valid only while the server runs.
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private static String dialogText(int id) {
		// Reads from the newest dialog Robolectric has recorded, so it must follow the step that
		// opened that dialog.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	private String sharedText() {
		// Takes the next started activity off the queue, so each call consumes one share intent.
		return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
	}

	/** The user's grant of changing system settings */
	private static void writeSettings(int mode) {
		// Sets the write-settings app op for this app's uid and package; the permission test sets
		// MODE_ERRORED before the first request and MODE_ALLOWED before the settings result comes
		// back.
		shadowOf((AppOpsManager) ScreenHost.app().getSystemService(Context.APP_OPS_SERVICE)).setMode(
				AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), ScreenHost.app().getPackageName(), mode);
	}

	/** The system's media store, as far as a new sound is registered in it */
	public static final class MediaStoreStandIn extends ContentProvider {
		/**
		 * Counts inserts; the notification-sound test registers this provider under
		 * MediaStore.AUTHORITY, and only insert returns anything beyond 0 or null.
		 */
		private int rows;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Pre-increment numbers rows from 1, so the first sound inserted gets id 1, the "/1"
			// that test expects on the default notification uri.
			return ContentUris.withAppendedId(uri, ++rows);
		}

		@Override
		public String getType(Uri uri) {
			return "audio/x-wav";
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	private static void idleFor(long millis) {
		// Moves the main looper's clock forward by millis and runs each task that falls due, which
		// is how playback time passes in these tests.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void launchListsTheTracksWithNoTrackPlaying() {
		// With no saved playlist the screen lists three tracks and shows No track; rows are
		// TextViews themselves, hence the cast of row(2).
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
		// The Second Track's 2000 ms show as 0:02 and become the seek bar's maximum, so progress
		// is in milliseconds.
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
		// While paused the current time hides after 500 ms and shows again after another 500.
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
		// Stopping keeps index 0, so next, next, prev moves 0 to 1 to 2 and back to 1 without
		// playing, activating only row 1.
		click(R.id.next);
		click(R.id.next);
		click(R.id.prev);
		assertEquals(1, audio.getPlaylist().getCurrentIndex());
		assertTrue(row(1).isActivated() && !row(0).isActivated() && !row(2).isActivated());
		assertEquals(AudioService.State.Stopped, audio.getState());
	}

	@Test
	public void draggingTheSeekBarSeeksAndTheTimeFollows() {
		launch();
		row(2).performClick();
		ScreenHost.settle();
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// The listener is called directly with fromUser true, as a drag would call it.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
		ScreenHost.settle();
		assertEquals(1000, audio.getCurrentPosition());
		assertEquals("0:01", text(R.id.time_current));
		// After another second of play the progress has passed 1000 and the time text follows it
		// through TimeFormatter.format.
		idleFor(1000);
		assertTrue(seekBar.getProgress() > 1000);
		assertEquals(TimeFormatter.format(seekBar.getProgress()), text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatToggleAreSavedAndComeBack() {
		launch();
		ImageButton shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
		// The filter of the inactive state is kept to show that toggling replaced it.
		Object inactive = shuffle.getColorFilter();
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertNotEquals(inactive, shuffle.getColorFilter());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
		// Tapping the repeat indicator selects single-track repeat, which the menu then shows as
		// checked.
		click(R.id.indicator_repeat);
		assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
		assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
		choose(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

		// A second launch reads both modes back from what the first saved.
		launch();
		assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
		choose(R.id.repeat_mode_single);
		row(0).performClick();
		ScreenHost.settle();
		// With single-track repeat the same track is still current and playing after 1500 ms.
		idleFor(1500);
		assertEquals("First Track", audio.getCurrentItem().title);
		assertTrue(audio.isPlaying());
	}

	@Test
	public void trackInfoShowsAnAssetAndALiveStreamsStatusPage() throws Exception {
		// The status page is served at /7.html on the stream's own host and port; its comma fields
		// map, as asserted below, to 5 listeners, status online for 1, 9 peak, 100 maximum, 4
		// unique, 128 kbps and the song title.
		serve("/7.html", "text/html", "<html><body>5,1,9,100,4,128,Song on air</body></html>");
		savePlaylist(new AudioItem(url("/stream"), "Live", "On the air", AudioItem.Type.LIVE));
		launch();
		// Row 0 is the asset from the arrays, which gets a title and description but no status
		// text.
		contextChoose(0, "Track info");
		assertEquals("First Track", dialogText(R.id.title_text));
		assertEquals("The first placeholder track.", dialogText(R.id.description_text));
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());

		launch();
		contextChoose(1, "Track info");
		String line = System.getProperty("line.separator");
		// For a live item the title text is the item title, a blank line, then the song from the
		// status page.
		assertEquals("Live" + line + line + "Song on air", dialogText(R.id.title_text));
		assertEquals("Status: online" + line + "Listeners: 5 (4 unique)" + line + "Peak listeners: 9" + line
				+ "Maximum listeners: 100" + line + "Bitrate: 128 kbps", dialogText(R.id.shoutcast_text));

		// Recreating keeps the dialog showing with the same text.
		controller.recreate();
		ScreenHost.settle();
		screen = controller.get();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Live" + line + line + "Song on air", dialogText(R.id.title_text));
	}

	@Test
	public void aStatusPageThatDoesNotParseShowsTheTrackAloneOrNothing() throws Exception {
		// The first request gets a page without status fields, and every later one an empty body.
		serve("/7.html", "text/html", "<html><body>Not a status page</body></html>", "");
		savePlaylist(new AudioItem(url("/stream"), "Other", "", AudioItem.Type.LIVE));
		launch();
		// A page that does not parse leaves only the item title and hides the status text.
		contextChoose(1, "Track info");
		assertEquals("Other", dialogText(R.id.title_text));
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());

		launch();
		contextChoose(1, "Track info");
		// With an empty body no info dialog follows the progress dialog, and the screen has
		// cleared both its showing flag and its pending item.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(!screen.showingTrackInfo);
		assertEquals(null, screen.pendingTrackInfoItem);
	}

	@Test
	public void aTrackBecomesTheNotificationSoundAndALiveStreamIsRefused() throws Exception {
		// Mounted storage, the granted permission and the registered provider let the copy and the
		// media insert go through.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(ScreenHost.app()).grantPermissions(STORAGE);
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		savePlaylist(new AudioItem(url("/stream"), "Live", "", AudioItem.Type.LIVE));
		launch();
		contextChoose(0, "Set as notification sound");
		// The track is copied into the public notifications directory under its asset file name.
		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
				"track_1.wav");
		assertEquals(8000 + 44, copy.length());
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION);
		// The default notification sound is the provider uri for that path with the first inserted
		// id.
		assertEquals(MediaStore.Audio.Media.getContentUriForPath(copy.getPath()) + "/1", sound.toString());

		// Row 1 is the live item, which is refused with a toast.
		contextChoose(1, "Set as alarm sound");
		assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
		// With storage removed an asset is refused too, and no service start is left queued.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		contextChoose(0, "Set as alarm sound");
		assertEquals("No external storage: unable to set the alarm sound", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(ScreenHost.app()).getNextStartedService());
	}

	@Test
	public void theSoundPermissionsAreAskedForStepByStep() throws Exception {
		// Storage is mounted but the write-settings op is errored, so the alarm choice first opens
		// a dialog.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		writeSettings(AppOpsManager.MODE_ERRORED);
		launch();
		contextChoose(0, "Set as alarm sound");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ScreenHost.settle();
		// The dialog's positive button led to the system write-settings screen, started for a
		// result.
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
		// The op is allowed before the result arrives, so the result leads on to the storage
		// request.
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, 0, null);
		assertEquals(STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		// A denial ends the flow without starting a service.
		screen.onRequestPermissionsResult(3, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
		assertEquals(null, shadowOf(ScreenHost.app()).getNextStartedService());

		// Write settings stays allowed from above and the rationale flag is set, so the positive
		// button leads to the request with code 3, and granting it starts SetRingtoneService.
		shadowOf(ScreenHost.app().getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		launch();
		contextChoose(0, "Set as alarm sound");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ScreenHost.settle();
		assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
		screen.onRequestPermissionsResult(3, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
		assertEquals(SetRingtoneService.class.getName(),
				shadowOf(ScreenHost.app()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void sharingSaysWhatIsListenedTo() throws Exception {
		// The first argument has artist, album, year and a URL; the second is an asset with album
		// and year only; the third is a URL item with an empty title.
		AudioItem song = new AudioItem(url("/song.mp3"), "Song", "", AudioItem.Type.URL);
		song.artist = "A";
		song.album = "B";
		song.year = "1999";
		AudioItem album = new AudioItem("track_2.wav", "Song", "", AudioItem.Type.ASSET);
		album.album = "B";
		album.year = "1999";
		savePlaylist(song, album, new AudioItem(url("/untitled.mp3"), "", "", AudioItem.Type.URL));
		launch();
		contextChoose(0, "Share");
		// Row 0 gives the title alone, row 1 the title, the filled tags in brackets and the URL,
		// row 2 the tags without a link, and row 3, having no title, the URL alone.
		assertEquals("Listening to First Track", sharedText());
		contextChoose(1, "Share");
		assertEquals("Listening to Song (A, B, 1999) " + url("/song.mp3"), sharedText());
		contextChoose(2, "Share");
		assertEquals("Listening to Song (B, 1999)", sharedText());
		contextChoose(3, "Share");
		assertEquals("Listening to " + url("/untitled.mp3"), sharedText());

		// The menu's share uses the current track, here row 0, and gives the same text as that
		// row.
		row(0).performClick();
		ScreenHost.settle();
		choose(R.id.share);
		assertEquals("Listening to First Track", sharedText());
	}

	@Test
	public void theMenuFindsTheCurrentTrackRefreshesAndOpensTheWebsite() throws Exception {
		// With the First Track at position 0, position p holds tracks[p-1], titled Track p+1, so
		// position 22 is Track 23.
		AudioItem[] tracks = new AudioItem[23];
		for (int i = 0; i < tracks.length; i++) {
			tracks[i] = new AudioItem("track_1.wav", "Track " + (i + 2), "", AudioItem.Type.ASSET);
		}
		savePlaylist(tracks);
		launch();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		assertEquals(24, list.getAdapter().getItemCount());
		choose(R.id.goto_current_track);
		// Before any track plays the command only shows a toast.
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
		list.scrollToPosition(22);
		ScreenHost.settle();
		list.findViewHolderForAdapterPosition(22).itemView.performClick();
		ScreenHost.settle();
		assertEquals("Track 23", audio.getCurrentItem().title);
		list.scrollToPosition(0);
		ScreenHost.settle();
		// Scrolling to the top leaves position 22 without a bound view, so the command below has
		// to bring it back into view.
		assertEquals(null, list.findViewHolderForAdapterPosition(22));
		ShadowToast.reset();
		choose(R.id.goto_current_track);
		// The row is bound and activated again, and no toast appears.
		assertTrue(list.findViewHolderForAdapterPosition(22).itemView.isActivated());
		assertEquals(0, ShadowToast.shownToastCount());

		// Refresh replaces the saved long list with the three tracks from the app's arrays, clears
		// the refresh item's action view and leaves the playlist status SAVED.
		choose(R.id.refresh);
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals(null, menu().findItem(R.id.refresh).getActionView());
		assertEquals(PlaylistStatus.SAVED, Audio465198_PlaylistManager.getStatus(screen));

		Menu menu = menu();
		// The Website item is found by its title and opens WebViewLauncher with the URL from the
		// string resource.
		for (int i = 0; i < menu.size(); i++) {
			if ("Website".equals(menu.getItem(i).getTitle().toString())) {
				screen.onOptionsItemSelected(menu.getItem(i));
			}
		}
		Intent page = shadowOf(screen).getNextStartedActivity();
		assertEquals(WebViewLauncher.class.getName(), page.getComponent().getClassName());
		assertEquals(screen.getString(R.string.Website678493_webview_content), page.getStringExtra(WebViewLauncher.EXTRA_URL));
	}

	@Test
	public void theDownloadCommandPutsATrackInTheCache() throws Exception {
		// The served body is 16 bytes, the file length asserted once the cache reports the item
		// downloaded.
		serve("/song.mp3", "audio/mpeg", "not really audio");
		savePlaylist(new AudioItem(url("/song.mp3"), "Song", "", AudioItem.Type.URL));
		launch();
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// The Download entry is built by hand with group 12 and id 1 instead of coming from a
		// row's context menu.
		screen.onContextItemSelected(menu.add(12, 1, 0, "Download"));
		ScreenHost.settle();
		// The cache service is fetched from ScreenHost to read the item's status and the path of
		// its cached file.
		AudioCacheService cache = (AudioCacheService) ScreenHost.service(AudioCacheService.class);
		assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(url("/song.mp3")).status);
		assertEquals(16, new File(cache.getItemPath(url("/song.mp3"))).length());
	}
}
