package com.zalveto.bash;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one list, the track the player is on and the order it moves through them. The
 * screen and the player may hold two copies of one playlist; matches() tells them apart from other
 * lists.
 */
public class Playlist {

	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	/**
	 * Where the tracks came from: AUTOMATIC means the app's own track arrays.
	 */
	public enum SourceType {
		AUTOMATIC
	}

	/**
	 * Why the player moves on: the user asked for it, or the track came to its end.
	 */
	public enum NextReason {
		MANUAL,
		COMPLETED
	}

	private static Random random;

	public String id;
	public String title;
	/** The class of the screen that built the playlist */
	public String className;
	/** The source type the playlist was built from */
	public SourceType sourceType = SourceType.AUTOMATIC;
	/** The expander mode the playlist was built with */
	public PlaylistExpander.ExpanderMode expanderMode = PlaylistExpander.ExpanderMode.DEFAULT;
	/** Whether the tracks came from an expansion of the track arrays */
	public boolean expanded;
	/** The asset folder of the tracks; "" or null is the asset root */
	public String folder = "";
	public String basePath = "";
	public boolean autoPlay;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public List<AudioItem> items = new ArrayList<>();
	/** Track indexes in playing order while shuffling */
	public List<Integer> shuffleOrder;
	public AudioService.State playerState = AudioService.State.Stopped;
	private int currentIndex = -1;

	Playlist() {
	}

	/**
	 * Builds the playlist a PlaylistFile has read.
	 */
	public Playlist(PlaylistFile file, Context context) {
		JSONObject json = file.json;
		id = json.optString("id", null);
		title = json.optString("title", null);
		className = json.optString("name", null);
		sourceType = SourceType.valueOf(json.optString("flags"));
		expanderMode = PlaylistExpander.ExpanderMode.valueOf(json.optString("extra"));
		expanded = json.optBoolean("extraFlag");
		folder = json.optString("folder", null);
		basePath = json.optString("basePath", null);
		autoPlay = json.optBoolean("autoPlay");
		shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode"));
		repeatMode = RepeatMode.valueOf(json.optString("repeatMode"));
		currentIndex = json.optInt("currentIndex", -1);
		JSONArray array = json.optJSONArray("items");
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			AudioItem audioItem = new AudioItem(item.optString("uri"), item.optString("title"),
					item.optString("description"), AudioItem.Type.parse(item.optString("type")));
			audioItem.artist = item.optString("artist");
			audioItem.album = item.optString("album");
			audioItem.year = item.optString("year");
			items.add(audioItem);
		}
		array = json.optJSONArray("shuffleOrder");
		if (array != null) {
			shuffleOrder = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) {
				shuffleOrder.add(array.optInt(i));
			}
		}
	}

	private JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("title", title);
		json.put("name", className);
		json.put("flags", sourceType.name());
		json.put("extra", expanderMode.name());
		json.put("extraFlag", expanded);
		json.put("folder", folder);
		json.put("basePath", basePath);
		json.put("autoPlay", autoPlay);
		json.put("shuffleMode", shuffleMode.name());
		json.put("repeatMode", repeatMode.name());
		json.put("currentIndex", currentIndex);
		JSONArray array = new JSONArray();
		for (AudioItem audioItem : items) {
			JSONObject item = new JSONObject();
			item.put("uri", audioItem.uri);
			item.put("title", audioItem.title);
			item.put("description", audioItem.description);
			item.put("artist", audioItem.artist);
			item.put("album", audioItem.album);
			item.put("year", audioItem.year);
			item.put("type", audioItem.type.name());
			array.put(item);
		}
		json.put("items", array);
		if (shuffleOrder != null) {
			json.put("shuffleOrder", new JSONArray(shuffleOrder));
		}
		return json;
	}

	/**
	 * Makes the random generator that shuffle() draws from ready.
	 */
	static synchronized void prepare() {
		if (random == null) {
			random = new Random();
		}
	}

	/**
	 * Whether the app's playlist goes through the playlist manager (loaded, expanded and saved)
	 * rather than being built from the track arrays on the spot.
	 */
	static boolean isExpandable(Context context) {
		return context.getResources().getBoolean(R.bool.playlist_expandable);
	}

	public int size() {
		return items != null ? items.size() : 0;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	/**
	 * Null for an index out of range.
	 */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * -1 when no track is current.
	 */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	/**
	 * A reloaded or expanded copy of a playlist has the same id.
	 */
	public boolean matches(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * Draws a new playing order for shuffle mode.
	 */
	public void shuffle() {
		prepare();
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < size(); i++) {
			order.add(i);
		}
		Collections.shuffle(order, random);
		shuffleOrder = order;
	}

	/**
	 * The track indexes in playing order: the shuffle order while shuffling, else the list order.
	 */
	private List<Integer> order() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			if (shuffleOrder == null || shuffleOrder.size() != size()) {
				shuffle();
			}
			return shuffleOrder;
		}
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < size(); i++) {
			order.add(i);
		}
		return order;
	}

	/**
	 * Moves to the track after the current one in playing order; with no current track, to the
	 * first. A track that ends under ONE_TRACK stays current. After the last track only
	 * ALL_TRACKS goes on, to the first. Returns false when there is no track to move to.
	 */
	public boolean moveToNext(NextReason reason) {
		if (size() == 0) {
			return false;
		}
		if (reason == NextReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
				&& isValidIndex(currentIndex)) {
			return true;
		}
		List<Integer> order = order();
		int position = order.indexOf(currentIndex) + 1;
		if (position >= order.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = 0;
		}
		currentIndex = order.get(position);
		return true;
	}

	/**
	 * Moves to the track before the current one in playing order; with no current track, to the
	 * first. Before the first track only ALL_TRACKS goes on, to the last. Returns false when there
	 * is no track to move to.
	 */
	public boolean moveToPrevious() {
		if (size() == 0) {
			return false;
		}
		List<Integer> order = order();
		int position = order.indexOf(currentIndex);
		if (position == 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = order.size() - 1;
		} else if (position > 0) {
			position--;
		} else {
			position = 0;
		}
		currentIndex = order.get(position);
		return true;
	}

	/**
	 * Builds a playlist from the four track arrays of the resources: file names or addresses,
	 * titles, descriptions and track types.
	 */
	public static class PlaylistExpander {

		public enum ExpanderMode {
			DEFAULT
		}

		public enum ExpanderState {
			PENDING,
			RUNNING,
			DONE,
			CANCELLED
		}

		public String playlistId;
		public String title;
		public SourceType sourceType = SourceType.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String className;
		public ExpanderMode expanderMode = ExpanderMode.DEFAULT;
		public String basePath = "";
		public boolean autoPlay;
		public volatile ExpanderState state = ExpanderState.PENDING;
		private final List<AudioItem> items = new ArrayList<>();
		private boolean expanded;

		/**
		 * The playlist takes the title of the screen that builds it.
		 */
		public PlaylistExpander(Context context) {
			this(null, context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : null);
		}

		public PlaylistExpander(String playlistId, String title) {
			this.playlistId = playlistId;
			this.title = title;
		}

		/**
		 * One track a file; a missing title, description or type reads as empty. Stops early once
		 * cancelled.
		 */
		public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions,
				String[] types) {
			items.clear();
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
						AudioItem.Type.parse(at(types, i))));
			}
			return this;
		}

		private static String at(String[] values, int index) {
			return values != null && index < values.length ? values[index] : "";
		}

		/**
		 * setTracks run as the manager's expansion: RUNNING, then DONE unless cancelled meanwhile.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
				String[] types) {
			state = ExpanderState.RUNNING;
			setTracks(files, titles, descriptions, types);
			expanded = true;
			if (!isCancelled()) {
				state = ExpanderState.DONE;
			}
			return this;
		}

		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = playlistId;
			playlist.title = title;
			playlist.className = className;
			playlist.sourceType = sourceType;
			playlist.expanderMode = expanderMode;
			playlist.expanded = expanded;
			playlist.folder = basePath;
			playlist.basePath = basePath;
			playlist.autoPlay = autoPlay;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.items = new ArrayList<>(items);
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}

		public void cancel() {
			state = ExpanderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}
	}

	/**
	 * A playlist and the time it was written, as JSON in one of the app's files.
	 */
	public static class PlaylistFile {

		public enum FileState {
			READING,
			WRITING,
			DONE,
			FAILED,
			CANCELLED
		}

		public volatile FileState state;
		/** When the file read was written, in milliseconds since the epoch */
		public long timestamp;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		public void write(DataOutputStream out) throws IOException {
			try {
				JSONObject file = new JSONObject();
				file.put("timestamp", System.currentTimeMillis());
				file.put("playlist", playlist.toJson());
				out.write(file.toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}

		/**
		 * Reads the named file of the app's files. A file that is not such JSON leaves the state
		 * FAILED; a cancel while reading leaves it CANCELLED.
		 */
		public void read(Context context, String name) throws IOException {
			state = FileState.READING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = context.openFileInput(name);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while (state == FileState.READING && (count = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, count);
				}
			} finally {
				in.close();
			}
			if (state != FileState.READING) {
				return;
			}
			try {
				JSONObject file = new JSONObject(bytes.toString("UTF-8"));
				timestamp = file.getLong("timestamp");
				json = file.getJSONObject("playlist");
				state = FileState.DONE;
			} catch (JSONException e) {
				state = FileState.FAILED;
			}
		}

		public boolean isCancelled() {
			return state == FileState.CANCELLED;
		}
	}
}
