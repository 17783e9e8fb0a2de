package com.zalveto.bash;

/**
 * What is known of a track beyond its playlist entry: for a live stream the figures of its
 * status page, for a file the tags read from it.
 */
public class Track {
	private static final Track EMPTY = new Track();

	/** 1 while the stream is on the air */
	public int online;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	/** In kbit/s */
	public int bitrate;
	public String artist = "";
	public String album = "";
	public String year = "";
	String description = "";

	/**
	 * The one track that stands for "nothing known", compared by identity.
	 */
	public static Track empty() {
		return EMPTY;
	}

	/**
	 * The song on the air, or the title tag of a file; never null.
	 */
	public String getDescription() {
		return description != null ? description : "";
	}
}
