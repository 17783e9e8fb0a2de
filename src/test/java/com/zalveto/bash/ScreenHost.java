package com.zalveto.bash;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Plays the system's part for the screen under Robolectric: the services the app starts are run,
 * and binding AudioService hands over the running one, as the system would do.
 */
final class ScreenHost {
	private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();

	private ScreenHost() {
	}

	/**
	 * Before the screen starts: the asset tracks get their lengths and background tasks run at
	 * once.
	 */
	static AudioService start() throws Exception {
		finish();
		Application app = app();
		addTrackLengths();
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
				command.run();
			}
		});
		AudioService audio = (AudioService) service(AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audio.onBind(null));
		return audio;
	}

	/**
	 * The media player learns the lengths of the asset tracks: 1, 2 and 3 s.
	 */
	static void addTrackLengths() throws IOException {
		for (int i = 1; i <= 3; i++) {
			AssetFileDescriptor afd = app().getAssets().openFd("track_" + i + ".wav");
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(i * 1000, 0));
			afd.close();
		}
	}

	/**
	 * Records the local broadcasts of the actions prefix + name, in the order they are sent.
	 */
	static List<Intent> record(String prefix, String... names) {
		final List<Intent> broadcasts = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String name : names) {
			filter.addAction(prefix + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		return broadcasts;
	}

	/**
	 * Ends the services, so that they hear no broadcast of a later test, and the broadcast manager,
	 * a static of the support library, with every receiver.
	 */
	static void finish() {
		for (ServiceController<? extends Service> controller : running.values()) {
			controller.destroy();
		}
		running.clear();
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static Service service(Class<? extends Service> cls) {
		ServiceController<? extends Service> controller = running.get(cls);
		if (controller == null) {
			controller = Robolectric.buildService(cls).create();
			running.put(cls, controller);
		}
		return controller.get();
	}

	/**
	 * Runs every service the app has started, and what they start in turn, until all is done.
	 */
	static void settle() {
		Application app = app();
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			Class<? extends Service> cls;
			try {
				cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			if (IntentService.class.isAssignableFrom(cls)) {
				Service service = Robolectric.buildService(cls, intent).create().get();
				ReflectionHelpers.callInstanceMethod(IntentService.class, service, "onHandleIntent",
						ReflectionHelpers.ClassParameter.from(Intent.class, intent));
			} else {
				service(cls).onStartCommand(intent, 0, 1);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
