package com.zalveto.bash;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is played from, what kind of source that is, and the text
 * shown for it. Artist, album and year are empty until the track's metadata fills them.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kinds of source, as the track type resources name them in lower case.
	 */
	public enum Type {
		/** A file among the app's assets, relative to the playlist folder */
		ASSET,
		/** A file on a web server */
		URL,
		/** A live stream, which has no end and no file to keep */
		LIVE;

		public boolean isLive() {
			return this == LIVE;
		}

		/**
		 * Reads a track type resource value; an unknown or missing name is a URL.
		 */
		public static Type parse(String name) {
			if (name != null) {
				for (Type type : values()) {
					if (type.name().equalsIgnoreCase(name.trim())) {
						return type;
					}
				}
			}
			return URL;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.URL);

	public String uri;
	public String title;
	public String description;
	public String artist = "";
	public String album = "";
	public String year = "";
	public Type type;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type != null ? type : Type.URL;
	}

	private AudioItem(Parcel in) {
		uri = in.readString();
		title = in.readString();
		description = in.readString();
		artist = in.readString();
		album = in.readString();
		year = in.readString();
		type = Type.valueOf(in.readString());
	}

	/**
	 * The one empty item, compared by identity where it stands for "no item".
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/**
	 * Only a file on a web server can be downloaded into the cache.
	 */
	public boolean isCacheable() {
		return type == Type.URL && isWebUri(uri);
	}

	/**
	 * Web addresses mean something to whoever the track is shared with; asset names do not.
	 */
	public boolean hasShareableUri() {
		return type != Type.ASSET && isWebUri(uri);
	}

	private static boolean isWebUri(String uri) {
		if (uri == null) {
			return false;
		}
		String lower = uri.toLowerCase();
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	/**
	 * Trims the address and drops trailing slashes, so two spellings of one address compare equal
	 * (ignoring case).
	 */
	public static String normalizeUrl(String url) {
		if (url == null) {
			return "";
		}
		String normalized = url.trim();
		while (normalized.endsWith("/")) {
			normalized = normalized.substring(0, normalized.length() - 1);
		}
		return normalized;
	}

	/**
	 * Two items are the same track when both are null, or both have the same address.
	 */
	public static boolean isSame(AudioItem a, AudioItem b) {
		if (a == null || b == null) {
			return a == b;
		}
		return a.uri != null && b.uri != null
				&& normalizeUrl(a.uri).equalsIgnoreCase(normalizeUrl(b.uri));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return type == other.type && Equality.equal(uri, other.uri)
				&& Equality.equal(title, other.title) && Equality.equal(description, other.description)
				&& Equality.equal(artist, other.artist) && Equality.equal(album, other.album)
				&& Equality.equal(year, other.year);
	}

	@Override
	public int hashCode() {
		return (uri != null ? uri.hashCode() : 0) * 31 + type.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
