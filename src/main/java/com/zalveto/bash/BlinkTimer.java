package com.zalveto.bash;

import android.os.Handler;

/**
 * Runs a task again and again, every interval, while running is set. The owner posts runnable
 * to start it and removes it from handler to stop it.
 */
final class BlinkTimer {
	final Handler handler = new Handler();
	final long interval = 500L;
	boolean running;
	final Runnable runnable;

	BlinkTimer(final Runnable task) {
		runnable = new Runnable() {
			@Override
			public void run() {
				task.run();
				if (running) {
					handler.postDelayed(this, interval);
				}
			}
		};
	}
}
