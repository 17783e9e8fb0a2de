/*
 * Runs the audio cache end to end under Robolectric. Commands reach AudioCacheService through
 * onStartCommand; the worker services it starts are taken from the shadow application's
 * started-service queue and run by calling onHandleIntent directly. The main looper is then idled
 * so local broadcasts and task results reach the receiver registered in setUp. A local HttpServer
 * answers every path with the same bytes, labelled as HTML or audio by the path's suffix, and
 * records the Accept header of the latest request.
 */
package com.zalveto.bash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * The audio cache as the app joins it: AudioCacheService intents, the services it starts (run here
 * from the intents it started) and its broadcasts, downloading from a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * The receiver strips this prefix, so events holds bare names such as DOWNLOADED.
	 */
	private static final String CACHE = "com.zalveto.bash.AudioCache.broadcast.";
	/**
	 * Download tests compare the cached file byte for byte with this array.
	 */
	private static final byte[] AUDIO = "ID3 not really audio".getBytes();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Action suffixes in arrival order; tests check the last one or search the whole list.
	 */
	private final List<String> events = new ArrayList<>();
	/**
	 * The most recent broadcast, kept for its extras.
	 */
	private Intent lastEvent;
	private HttpServer server;
	private String accept;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port, which url() reads back, so tests never depend
		// on a fixed port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				accept = exchange.getRequestHeaders().getFirst("Accept");
				// The content type decides the outcome: a .html path gets text/html, which the
				// cache refuses, any other path audio/mpeg.
				boolean isPage = exchange.getRequestURI().getPath().endsWith(".html");
				exchange.getResponseHeaders().set("Content-Type", isPage ? "text/html; charset=utf-8" : "audio/mpeg");
				// The length is sent up front, so the client reads exactly AUDIO.length bytes.
				exchange.sendResponseHeaders(200, AUDIO.length);
				exchange.getResponseBody().write(AUDIO);
				exchange.close();
			}
		});
		server.start();
		// The broadcast manager is a static of the support library: drop the receivers that the
		// services of earlier tests left in it.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		IntentFilter filter = new IntentFilter();
		// Only these six actions are recorded; other broadcasts from the cache are not.
		for (String event : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "LOADED", "SAVED"}) {
			filter.addAction(CACHE + event);
		}
		// An intent matches only if the filter lists every category it carries, so this admits
		// broadcasts that add CATEGORY_DEFAULT.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				events.add(intent.getAction().substring(CACHE.length()));
				lastEvent = intent;
			}
		}, filter);
		// FileDeleteTask deletes at once; its result still comes through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
				// Running on the calling thread finishes the background work before execute
				// returns; only the result waits for the looper to be idled.
				command.run();
			}
		});
	}

	@After
	public void tearDown() {
		// Delay 0 stops the server at once, freeing its port before the next test.
		server.stop(0);
	}

	private String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	private AudioCacheService startCache() {
		// create() runs onCreate, so the service takes commands without being started or bound by
		// the framework.
		return Robolectric.buildService(AudioCacheService.class).create().get();
	}

	/** Send the cache a command, then deliver its broadcasts. */
	private static void send(AudioCacheService service, String action, String fromUri) {
		// onStartCommand is called directly with start id 1; the extra names the track the command
		// is for.
		service.onStartCommand(new Intent("com.zalveto.bash.AudioCache.action." + action)
				.putExtra("com.zalveto.bash.extra.FROM_URI", fromUri), 0, 1);
		// Delivers the broadcasts and task results the command queued, so the assertions that
		// follow see them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next service the cache started, which must be one of cls. */
	private Intent next(Class<?> cls) {
		// Started services queue in the shadow application; each call takes the oldest, or null
		// when none is left.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Run an intent the cache started in a service of its class, then deliver the broadcasts. */
	private void handle(Intent intent) throws ClassNotFoundException {
		// The class is resolved from the intent's component, so one helper runs any worker the
		// cache starts.
		Class<?> cls = Class.forName(intent.getComponent().getClassName());
		Object service = Robolectric.buildService(cls.asSubclass(android.app.Service.class), intent).create().get();
		// Reflection reaches the protected onHandleIntent, which runs on the test thread, so the
		// work is done when this returns.
		ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, intent));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void run(Class<?> cls) throws ClassNotFoundException {
		handle(next(cls));
	}

	@Test
	public void downloadsATrackIntoTheCacheAndDeletesIt() throws Exception {
		AudioCacheService service = startCache();
		String uri = url("track.mp3");
		send(service, "DOWNLOAD", uri);
		// The command only queues the track; the file exists once the started FileDownloader has
		// run.
		assertEquals(CacheItem.Status.QUEUED, service.getItem(uri).status);
		run(FileDownloader.class);

		CacheItem item = service.getItem(uri);
		assertEquals(CacheItem.Status.DOWNLOADED, item.status);
		assertTrue(item.path.startsWith(service.cacheMap.getDirectory()));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(item.path).toPath()));
		assertEquals("audio/*", accept);
		assertTrue(events.contains("DOWNLOADED"));
		// With its only download finished, the service has left the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());

		// A second request finds the file, downloads nothing and leaves the foreground alone.
		send(service, "DOWNLOAD", uri);
		assertEquals("ALREADY_IN_CACHE", events.get(events.size() - 1));
		// No FileDownloader was started for a track already in the cache.
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(service).isForegroundStopped());

		// Deleting a local file needs no network.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		send(service, "DELETE", uri);
		assertFalse(new File(item.path).exists());
		// The item stays in the map with status READY while isCached turns false.
		assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
		assertFalse(service.isCached(uri));
		assertEquals("DELETED", events.get(events.size() - 1));
	}

	@Test
	public void aPageInsteadOfAudioEndsInError() throws Exception {
		AudioCacheService service = startCache();
		String uri = url("track.html");
		send(service, "DOWNLOAD", uri);
		run(FileDownloader.class);
		CacheItem item = service.getItem(uri);
		// A text/html answer ends as ERROR, unsaved and with no file left on disk.
		assertEquals(CacheItem.Status.ERROR, item.status);
		assertFalse(item.saved);
		assertFalse(new File(item.path).exists());
		assertEquals("ERROR", events.get(events.size() - 1));
		// The ERROR broadcast names the source URI in FILE and the refused type in its message.
		assertEquals(uri, lastEvent.getStringExtra("com.zalveto.bash.extra.FILE"));
		assertEquals(app.getString(R.string.download_unacceptable_type, "text/html"),
				lastEvent.getStringExtra("com.zalveto.bash.extra.ERROR_MESSAGE"));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void aSavedCacheLoadsInANewInstance() throws Exception {
		AudioCacheService service = startCache();
		service.switchToFile("saved.dat", false);
		// The loader started by switchToFile runs before any item is set.
		run(AudioCacheLoader.class);
		String uri = url("kept.mp3");
		service.setItemStatus(uri, CacheItem.Status.PAUSED);
		service.setItemProgress(uri, 1234);
		service.onStartCommand(new Intent("com.zalveto.bash.AudioCache.action.SAVE_CACHE"), 0, 1);
		Intent save = next(AudioCacheSaver.class);
		// The saver is run by hand instead of through handle(), so the looper is not idled and
		// SAVED stays undelivered while the late change is made.
		Object saver = Robolectric.buildService(AudioCacheSaver.class, save).create().get();
		ReflectionHelpers.callInstanceMethod(saver, "onHandleIntent", ClassParameter.from(Intent.class, save));
		// A change after the file is written and before SAVED arrives is saved by the next save
		// that asks only for changes.
		SystemClock.sleep(10);
		String late = url("late.mp3");
		service.setItemStatus(late, CacheItem.Status.QUEUED);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(events.contains("SAVED"));
		// ONLY_IF_CHANGED must still write, because of the late item; the second instance then
		// finds it as QUEUED.
		service.onStartCommand(new Intent("com.zalveto.bash.AudioCache.action.SAVE_CACHE")
				.putExtra("com.zalveto.bash.extra.ONLY_IF_CHANGED", true), 0, 1);
		run(AudioCacheSaver.class);
		service.onDestroy();

		// A new process starts with no map registered.
		AudioCacheService.registerCacheMap("saved.dat", null);
		// Clears workers still queued from the first instance, so next() finds the second one's
		// loader.
		shadowOf(app).clearStartedServices();
		AudioCacheService second = startCache();
		second.switchToFile("saved.dat", false);
		run(AudioCacheLoader.class);
		assertEquals(CacheItem.Status.PAUSED, second.getItem(uri).status);
		assertEquals(1234, second.getItem(uri).progress);
		assertEquals(CacheItem.Status.QUEUED, second.getItem(late).status);

		second.onStartCommand(new Intent("com.zalveto.bash.AudioCache.action.LOAD_CACHE"), 0, 1);
		// Events are cleared after the command but before its loader runs, so LOADED must be the
		// first event.
		events.clear();
		run(AudioCacheLoader.class);
		assertEquals("LOADED", events.get(0));
		assertEquals(CacheItem.Status.PAUSED, second.getItem(uri).status);

		// A load of another cache file leaves the current map alone, and it can be loaded again.
		AudioCacheSaver.write(app, "other.dat", new AudioCacheMap(null));
		for (int i = 0; i < 2; i++) {
			second.onStartCommand(new Intent("com.zalveto.bash.AudioCache.action.LOAD_CACHE")
					.putExtra("com.zalveto.bash.extra.FILENAME", "other.dat"), 0, 1);
			run(AudioCacheLoader.class);
		}
		assertEquals(CacheItem.Status.PAUSED, second.getItem(uri).status);
	}

	@Test
	public void anotherCacheFileIsMergedAndDeleted() throws Exception {
		// A map built outside the service, given one downloaded item and written directly to
		// old.dat.
		AudioCacheMap old = new AudioCacheMap(null);
		old.setStatus("http://old/one.mp3", CacheItem.Status.DOWNLOADED);
		AudioCacheSaver.write(app, "old.dat", old);
		AudioCacheService service = startCache();
		service.switchToFile("main.dat", false);
		run(AudioCacheLoader.class);
		service.setItemStatus("http://new/two.mp3", CacheItem.Status.QUEUED);

		// As the screen asks for it when it binds.
		for (String fileName : new String[] {"old.dat", "missing.dat"}) {
			// Each file must end marked not found: old.dat because it was merged and deleted,
			// missing.dat because it never existed.
			handle(new Intent(app, AudioCacheLoader.class)
					.putExtra("com.zalveto.bash.extra.FILENAME", fileName)
					.putExtra("com.zalveto.bash.extra.MERGE_AND_DELETE", true));
			assertTrue(AudioCacheService.isNotFound(app, fileName));
		}
		AudioCacheMap merged = AudioCacheService.getCacheMap("main.dat");
		// Identity, not equality: the merge goes into the service's own map object, not a copy.
		assertTrue(merged == service.cacheMap);
		assertEquals(CacheItem.Status.DOWNLOADED, merged.getItem("http://old/one.mp3").status);
		assertEquals(CacheItem.Status.QUEUED, merged.getItem("http://new/two.mp3").status);
		// The old file's registration is dropped along with the file on disk.
		assertNull(AudioCacheService.getCacheMap("old.dat"));
		assertFalse(app.getFileStreamPath("old.dat").exists());
		assertEquals("LOADED", events.get(events.size() - 1));
	}

	@Test
	public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
		AudioCacheService service = startCache();
		service.switchToFile("first.dat", false);
		run(AudioCacheLoader.class);
		String uri = url("elsewhere.mp3");
		send(service, "DOWNLOAD", uri);
		// The download is taken from the queue but held back until the service has switched to
		// second.dat.
		Intent download = next(FileDownloader.class);
		service.switchToFile("second.dat", false);
		run(AudioCacheLoader.class);

		handle(download);
		// The finished download does not touch the current map; its result goes to an
		// AudioCacheUpdater instead.
		assertFalse(service.hasItem(uri));
		run(AudioCacheUpdater.class);
		assertTrue(events.contains("DOWNLOADED"));
		assertTrue(shadowOf(service).isForegroundStopped());
		// Reading first.dat straight from disk shows the updater recorded the item there, marked
		// saved.
		CacheItem item = AudioCacheLoader.read(app, "first.dat").getItem(uri);
		assertEquals(CacheItem.Status.DOWNLOADED, item.status);
		assertTrue(item.saved);
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(item.path).toPath()));
	}

	@Test
	public void theForegroundLastsWhileDownloadsRunAndItsCountStopsAtZero() throws Exception {
		AudioCacheService service = startCache();
		send(service, "DOWNLOAD", url("1.mp3"));
		send(service, "DOWNLOAD", url("2.mp3"));
		Intent first = next(FileDownloader.class);
		// Only the first of two downloads has run, so the foreground must stay.
		handle(first);
		assertFalse(shadowOf(service).isForegroundStopped());
		run(FileDownloader.class);
		assertTrue(shadowOf(service).isForegroundStopped());

		// A download this instance did not start also ends here; the count stays at zero.
		handle(first);
		send(service, "DOWNLOAD", url("3.mp3"));
		send(service, "DOWNLOAD", url("4.mp3"));
		run(FileDownloader.class);
		// The foreground outlives one of two new downloads, which shows the extra end left the
		// count at zero rather than below it.
		assertFalse(shadowOf(service).isForegroundStopped());
		run(FileDownloader.class);
		assertTrue(shadowOf(service).isForegroundStopped());
	}
}
