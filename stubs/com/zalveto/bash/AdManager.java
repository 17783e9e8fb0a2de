package com.zalveto.bash;

/**
 * STAND-IN for the ad service the app's screens load their ads from. The ad service is not
 * rebuilt here: this stand-in shows no ads, so the screens' ad space stays empty.
 */
final class AdManager {
	private AdManager() {
	}

	/**
	 * Loads the ads of the screen being shown.
	 */
	static void load() {
	}

	/**
	 * Loads fresh ads for a screen that is shown again.
	 */
	static void refresh() {
	}
}
