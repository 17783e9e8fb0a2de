package com.zalveto.bash;

/**
 * What the playlist manager is doing or last did with the playlist file. The manager keeps it in
 * its preferences under the constant's name.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	/** Loaded from a file young enough */
	FRESH,
	/** The file is older than the age allowed */
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
