package com.zalveto.bash;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's audio settings, from the app's default preferences.
 */
final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/**
	 * The player type saved under "player_type"; STREAM when none, or an unknown one, is saved.
	 */
	static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context)
				.getString("player_type", PlayerType.STREAM.name());
		for (PlayerType type : PlayerType.values()) {
			if (type.name().equals(name)) {
				return type;
			}
		}
		return PlayerType.STREAM;
	}
}
