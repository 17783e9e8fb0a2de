/*
 * Runs a screen that lists this section's audio tracks and controls their playback through
 * AudioService, which is bound in onStart and unbound in onStop. The playlist is built straight
 * from the Audio465198 resource arrays or comes from Audio465198_PlaylistManager, which loads or
 * expands it in the background. That manager's results arrive as local broadcasts in
 * PlaylistManagerReceiver, which adopts the new list, syncs it into the service and redraws the
 * RecyclerView. Playback broadcasts reach AudioServiceReceiver and update the seek bar, title,
 * play/pause buttons and blinking time only while the service holds this activity's playlist.
 * Shuffle and repeat modes are kept in a shared preferences file and pushed to both the local and
 * the service playlists. A per-track context menu offers track info dialogs filled by async tasks,
 * sound settings behind permission prompts, sharing and cache commands.
 */
package com.zalveto.bash;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio465198
		extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemContextMenuListener {

	/**
	 * Shared by every instance; isParentReachable asks it about this activity with the "material"
	 * key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Position of this class's name in the activity_000_classes array, found once in onCreate; it
	 * stays -1 when the name is absent and is passed to ActivityTitles.getTitle for the share
	 * fallback text.
	 */
	int stationIndex = -1;

	/**
	 * Set only by onToolbarSwatchReady when a real swatch colour arrives, and then used as the
	 * music controls background.
	 */
	private int toolbarColor;

	// Permission Ids
	private static final int REQUEST_SET_RINGTONE = 1;
	/**
	 * These request codes go to ActivityCompat.requestPermissions, are stored in
	 * pendingPermissionRequest, and are matched again in onRequestPermissionsResult to pick the
	 * RingtoneManager type.
	 */
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult uses it to resume the
	 * pending sound request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Pending permission request and value
	private int pendingPermissionRequest = -1;
	/**
	 * Playlist index for the pending sound request. Both pending fields are -1 when nothing waits,
	 * and each path that finishes or abandons a request sets them back to -1.
	 */
	private int pendingPermissionValue = -1;

	// Settings menu options
	private static boolean defaultEnabled = true;

	/**
	 * Replaced from PodcastPreferences at each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Each receiver is non-null only while it is registered with localBroadcastManager, from
	 * onStart to onStop; the null checks there keep a receiver from being registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Inflated in onCreateDialog for dialog 2 and reused afterwards; stays null until the track
	 * info dialog has been built once, so every view update checks it first.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's ScrollView, written in onSaveInstanceState and applied
	 * again in onPrepareDialog after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while the progress dialog 3 is up; saved as
	 * "GettingTrackInfo" so a recreated activity can start the fetch again.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running fetch; it is cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * HTML handed back by the last failed metadata parse; hasNewStatus compares an item's URL
	 * against it to decide whether a live stream is fetched again.
	 */
	volatile String lastBadHtml;
	private CacheSyncTask cacheSyncTask;

	/**
	 * One Toast is kept and reused, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing, and saved as
	 * "StatusText" so the title survives recreation.
	 */
	private String statusText;

	/**
	 * Whether the options menu keeps its refresh item; set when the playlist is expandable.
	 */
	private boolean refreshNeeded;
	/**
	 * True while dialog 2 is meant to be on screen; cleared by the dialog's OK button or by
	 * cancelling it.
	 */
	boolean showingTrackInfo;
	/**
	 * Records that the refresh spinner was asked for before the options menu existed, so
	 * onCreateOptionsMenu shows it once the item is there.
	 */
	private boolean progressWhenReady;
	private MenuItem refreshMenuItem;
	/**
	 * Result of Playlist.isExpandable; decides between the load and expand path and the list built
	 * from resource arrays, and gates the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * When true and no explicit track is requested, track 0 is started as soon as both the
	 * playlist and the service are ready.
	 */
	private boolean autoPlayPending;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Colour filters for the control icons; applyColors replaces both, and the mode icons pick
	 * between them by state.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
	 */
	private boolean shareOptionEnabled = defaultEnabled;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private Playlist playlist;
	/**
	 * Each flag decides whether onCreateItemContextMenu adds the matching entry and whether
	 * onContextItemSelected acts on it.
	 */
	private boolean menuRingtoneEnabled = defaultEnabled;
	private boolean menuNotificationEnabled = defaultEnabled;
	private boolean menuAlarmEnabled = defaultEnabled;
	private boolean menuShareEnabled = defaultEnabled;

	/**
	 * serviceBound is true once the connection callback has run; serviceBinding is true from the
	 * bind call until onStop. onStart binds only when both are false and onStop unbinds when
	 * either is true.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Taken from the binder in onServiceConnected and dropped in onDestroy; every use checks it
	 * for null because the connection arrives after onStart.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Both are cleared when the cache service disconnects.
	 */
	private boolean cacheBound;
	private AudioCacheApi cacheLoader;

	/**
	 * These views are looked up lazily by their setters; seekBar and trackTitleView are nulled in
	 * onStop so they are found again after the layout comes back.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Blink state of the current time while paused
	private boolean timeHidden = false;
	/**
	 * Created with the looper of the thread that builds the activity; dialog changes requested
	 * from task listeners are posted through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read once in onCreate.
	 */
	private int rotation = -1;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
	 * reset to -1 once used so the track is started only once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connect the activity and the service agree on one playlist: the service's list is adopted
	 * when it already matches this one, otherwise this list is handed to the service; any pending
	 * autoplay then runs.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updatePlayerUi();
			// Restarts the time blink when the service is already paused on this playlist, as
			// happens after the activity is recreated mid-pause.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.State.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist that matches replaces the local one, so both sides
				// and the adapter share the same object and later index or shuffle changes stay in
				// step.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setCacheEnabled(isCacheEnabled());
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service has no usable playlist, so it is given this activity's list.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setCacheEnabled(isCacheEnabled());
				}
				// An explicit track wins over a pending start at track 0; both flags are cleared
				// so the autoplay happens once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Runs even without a playlist, so the shuffle and repeat icons show the stored modes
			// as soon as the service is known.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only serviceBound is cleared; serviceBinding stays true so onStop still calls
			// unbindService.
			serviceBound = false;
		}
	};

	/**
	 * Makes the cache service work on the shared "audio_cache.dat" file and then asks
	 * AudioCacheLoader to fold this activity's own cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// A service that already holds a map and another non-empty file saves that file before
			// switching; with no file name, or with no map at all, it switches to the shared file
			// directly, with a different flag for each case.
			if (audioCacheService.cacheMap != null) {
				if (!"audio_cache.dat".equals(audioCacheService.currentFile)) {
					if (audioCacheService.currentFile == null || audioCacheService.currentFile.length() <= 0) {
						audioCacheService.switchToFile("audio_cache.dat", true);
					} else {
						audioCacheService.save(audioCacheService.currentFile);
						audioCacheService.switchToFile("audio_cache.dat", false);
					}
				}
			} else {
				audioCacheService.switchToFile("audio_cache.dat", false);
			}
			// The per-activity cache file is merged once through AudioCacheLoader. This only
			// happens while that file is not known to be gone and is not the file the service
			// currently has open; the loader is asked to merge and delete it.
			if (!AudioCacheService.isNotFound(audioCacheService, "Audio465198_cache.dat")
					&& !"Audio465198_cache.dat".equals(audioCacheService.currentFile)) {
				// The loader is started through the cache service's context with the per-activity
				// file name and the merge-and-delete flag.
				Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
				intent.putExtra("com.zalveto.bash.extra.FILENAME", "Audio465198_cache.dat");
				intent.putExtra("com.zalveto.bash.extra.MERGE_AND_DELETE", true);
				audioCacheService.startService(intent);
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The loader handle is dropped together with the binding, since it belonged to that
			// connection.
			cacheLoader = null;
		}
	};

	/**
	 * Each tick flips the current time view between visible and invisible; BlinkTimer holds the
	 * handler, interval and running flag used by startBlinking and stopBlinking.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (timeHidden) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeHidden = !timeHidden;
			}
		}
	});

	/**
	 * Moves the seek bar and time text to the service position and schedules itself one second
	 * later while the service is playing; once playback stops it simply is not posted again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 still reaches the seek bar, but the text shows "0:00"
					// instead of a formatted negative time.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio465198.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Returns false, so every setCacheEnabled call that uses it passes false.
	 */
	private static boolean isCacheEnabled() {
		return false;
	}

	/**
	 * Builds share text from the item. Title "Song", artist "A", album "B", year "1999" gives
	 * "Song (A, B, 1999)". Album and year only gives "Song (B, 1999)". Title alone stays "Song". A
	 * shareable URI is appended after a space. With no title, the URI alone is used, and with
	 * neither the text is empty. A text that is not empty is wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// The title is non-empty on this branch, so a shareable URI is always preceded by
				// a space.
				text = item.hasShareableUri()
						? (title.length() > 0 ? title + " " : title) + item.uri
						: title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : text;
	}

	/**
	 * Stores the request and index first, because both the rationale dialog and
	 * onRequestPermissionsResult read them later. Without storage permission it either shows a
	 * rationale or asks directly; with it, the sound is set at once and the pending values are
	 * cleared.
	 */
	private void requestSetSound(int request, int index) {
		pendingPermissionRequest = request;
		pendingPermissionValue = index;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionRationale(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									// pendingPermissionRequest still holds the request code here,
									// so the result comes back to onRequestPermissionsResult under
									// the right case.
									ActivityCompat.requestPermissions(Audio465198.this,
											new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
											pendingPermissionRequest);
									return;
								}
								// The negative button reaches this listener too, and it drops the
								// pending request.
								pendingPermissionRequest = -1;
								pendingPermissionValue = -1;
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingPermissionValue = -1;
							}
						});
				// The result arrives later through onRequestPermissionsResult, which sets the
				// sound and clears the pending values.
				return;
			}
			ActivityCompat.requestPermissions(this,
					new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request);
			return;
		}
		// Maps each request code to its RingtoneManager type; an unknown code does nothing and
		// only clears the pending values.
		switch (request) {
			case REQUEST_SET_RINGTONE:
				setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_SET_NOTIFICATION:
				setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_SET_ALARM:
				setRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionValue = -1;
	}

	/**
	 * Asks the playlist manager service to read the saved JSON playlist, passing maxAge as its age
	 * limit; onCreate passes 0 when a track info dialog was open. PlaylistManagerReceiver handles
	 * the replies: PLAYLIST_LOADED adopts the list and PLAYLIST_NOT_LOADED falls back to
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.zalveto.bash.Audio465198.PlaylistManager.action.LOAD", null, this,
				Audio465198_PlaylistManager.class);
		intent.putExtra("com.zalveto.bash.PlaylistManager.extra.FILENAME", "Audio465198_playlist.json");
		intent.putExtra("com.zalveto.bash.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Fills the fields read by the info dialog. With real metadata the title gets the track
	 * description after a blank line, and the stream text lists status, listeners, peak, maximum
	 * and bitrate, one per line; artist, album and year are always blanked so those rows stay
	 * hidden.
	 */
	private void fillTrackInfo(AudioItem item, Track track) {
		String shoutcastText;
		// Track.empty() is compared by identity and treated like null, giving a title-only dialog.
		if (track != null && track != Track.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = track.getDescription().length() > 0
					? item.title + lineSeparator + lineSeparator + track.getDescription()
					: item.title;
			shoutcastText = new StringBuilder()
					.append(getString(track.online != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							track.currentListeners, track.uniqueListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, track.peakListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, track.maxListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, track.bitrate))
					.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Finishes a fetch: the task and pending item are cleared at once, and the swap from progress
	 * dialog 3 to info dialog 2 is posted through handler, with the fields filled and the scroll
	 * reset just before the dialog is shown.
	 */
	void showTrackInfo(final AudioItem item, final Track track) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed, not just dismissed, so the next
					// showDialog(3) builds a fresh one and its cancel listener starts clean.
					Audio465198.this.removeDialog(3);
					fillTrackInfo(item, track);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio465198.this.showDialog(2);
					hasNewStatus(item.uri);
				}
			});
		}
	}

	/**
	 * The fetch of the track info is over: nothing is loading any more.
	 */
	void hideLoadingState() {
		// Clearing both fields lets onSaveInstanceState skip "GettingTrackInfo", so a recreated
		// activity does not start the fetch again.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * Blanks the info dialog's texts, if it has been built, and scrolls it back to the top.
	 */
	void clearTrackInfoViews() {
		// The stored offset is reset even when the dialog view does not exist yet.
		trackInfoScrollY = 0;
		if (trackInfoView != null) {
			for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
					R.id.shoutcast_text, R.id.description_text}) {
				((TextView) trackInfoView.findViewById(id)).setText("");
			}
		}
	}

	/**
	 * Shows the track info fields in the info dialog, if it has been built; a row without text is
	 * hidden with its heading and line.
	 */
	void updateTrackInfoViews() {
		if (trackInfoView != null) {
			((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
					trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
			// texts and rows are parallel arrays: entry i of texts fills row i, whose third id is
			// the TextView, while heading and line share its visibility.
			String[] texts = {trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast,
					trackInfoDescription};
			int[][] rows = {{R.id.artist_heading, R.id.artist_line, R.id.artist_text},
					{R.id.album_heading, R.id.album_line, R.id.album_text},
					{R.id.year_heading, R.id.year_line, R.id.year_text},
					{R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
					{R.id.description_heading, R.id.description_line, R.id.description_text}};
			for (int i = 0; i < rows.length; i++) {
				boolean shown = texts[i] != null && texts[i].length() > 0;
				for (int id : rows[i]) {
					trackInfoView.findViewById(id).setVisibility(shown ? View.VISIBLE : View.GONE);
				}
				((TextView) trackInfoView.findViewById(rows[i][2])).setText(texts[i]);
			}
		}
	}

	/**
	 * SEQUENTIAL sets the plain shuffle drawable and the inactive tint; SHUFFLE only changes the
	 * tint to the active colour and keeps the current drawable.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, reshuffling both for
	 * SHUFFLE, then redraws the icon, stores the mode and shows the optional message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service gets a copy of the local order when the sizes agree, so both play
				// the same sequence: 10 local items with an order of 10 and 10 service items copy
				// it; 12 service items make the service shuffle on its own. An empty service list
				// also takes the copy.
				boolean copied = false;
				Playlist current = playlist;
				if (current != null && current.shuffleOrder != null
						&& (servicePlaylist.items == null || servicePlaylist.items.size() == 0
						|| current.shuffleOrder.size() == servicePlaylist.items.size())) {
					// Keep the service's order in step with this list
					servicePlaylist.shuffleOrder = new ArrayList<>(current.shuffleOrder);
					copied = true;
				}
				if (!copied) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// Stored by enum name under PLAYLIST_MODE; getShuffleModeSetting turns it back
				// with valueOf, so a renamed constant would fail to load.
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the value is stored before any later read in the
				// same click.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF uses the plain repeat drawable with the inactive tint; ONE_TRACK switches to the
	 * repeat-one drawable and ALL_TRACKS to the plain one, both ending with the active tint
	 * applied at the bottom.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service is told first so playback follows the new mode at once; the local playlist, the
	 * icon and the stored REPEAT_MODE value follow.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The same click listener serves OK and Cancel and tells them apart by the button id;
	 * dismissing with back or outside reaches only the cancel listener.
	 */
	private void showPermissionRationale(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Pause shows only when the service is playing this activity's playlist; in every other case
	 * play shows, so exactly one of the two is visible when both views exist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * False without a cache service or with an empty path; otherwise the cache path is mapped to a
	 * file path by the service and checked on disk.
	 */
	private boolean cachedFileExists(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getItemPath(path)).exists();
	}

	/**
	 * True when the URL is non-null and differs from lastBadHtml; for live items a false result
	 * shows an empty info dialog without a network call.
	 */
	private boolean hasNewStatus(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Keeps the request like requestSetSound, then explains and opens the system screen where the
	 * user lets this package change settings. onActivityResult receives REQUEST_WRITE_SETTINGS and
	 * continues with the storage permission step.
	 */
	private void requestWriteSettings(int request, int index) {
		pendingPermissionRequest = request;
		pendingPermissionValue = index;
		showPermissionRationale(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.zalveto.bash"));
							Audio465198.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							return;
						}
						pendingPermissionRequest = -1;
						pendingPermissionValue = -1;
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionValue = -1;
					}
				});
	}

	/**
	 * Before the service gets target, the track it is really playing is located in target so the
	 * list highlights it. A differing service playlist that does not match target makes the method
	 * return without handing target over.
	 */
	private void syncPlaylist(Playlist target) {
		if (audioService != null && target != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.prepare();
				boolean same = true;
				// Check to see if the current playlist is not the playlist
				// we're loading
				if (playlist != currentPlaylist) {
					// A null local playlist also fails this check, so it counts as different.
					if (playlist instanceof Playlist) {
						if (!Equality.equal(currentPlaylist.className, playlist.className)
								|| !Equality.equal(currentPlaylist.id, playlist.id)
								|| !Equality.equal(currentPlaylist.sourceType, playlist.sourceType)
								|| !Equality.equal(currentPlaylist.folder, playlist.folder)
								|| !Equality.equal(currentPlaylist.shuffleMode, playlist.shuffleMode)
								|| !Equality.equal(currentPlaylist.expanderMode, playlist.expanderMode)
								|| !Equality.equal(currentPlaylist.repeatMode, playlist.repeatMode)
								|| !Equality.equal(currentPlaylist.expanded, playlist.expanded)
								|| !Equality.equal(currentPlaylist.items, playlist.items)
								|| !Equality.equal(currentPlaylist.shuffleOrder, playlist.shuffleOrder)) {
							same = false;
						}
					} else {
						same = false;
					}
				}
				if (!same) {
					// Returning here leaves the service on its own playlist and target untouched.
					if (!currentPlaylist.matches(target)) {
						return;
					}
					int currentIndex = currentPlaylist.getCurrentIndex();
					// The service playlist's index is kept when its item is the service's current
					// item, for example index 3 holding the playing track; otherwise the playing
					// item is searched in target, first by equals and then by a case-insensitive
					// URI match.
					if (currentIndex == -1 || !AudioItem.isSame(currentPlaylist.getItem(currentIndex),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						currentIndex = -1;
						if (currentItem != null) {
							// First, see if the item is still in the playlist
							if (target.items != null) {
								int len = target.items.size();
								for (int idx = 0; idx < len; idx++) {
									if (currentItem.equals(target.items.get(idx))) {
										currentIndex = idx;
										break;
									}
								}
							}
							if (currentIndex == -1) {
								// Scan for a matching URI
								String currentUri = currentItem.uri;
								if (target.items != null && currentUri != null) {
									int len = target.items.size();
									for (int idx = 0; idx < len; idx++) {
										if (currentUri.equalsIgnoreCase(target.items.get(idx).uri)) {
											currentIndex = idx;
											break;
										}
									}
								}
							}
						}
					}
					// An index of -1 or one past the end of target leaves target's own current
					// index in place.
					if (target.isValidIndex(currentIndex)) {
						target.setCurrentIndex(currentIndex);
					}
				}
				// target takes the service's playback state, so the adapter can draw the playing,
				// paused or stopped marker.
				target.playerState = audioService.getState();
			}
			audioService.setPlaylist(target);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Empty or null messages are ignored; the single Toast has its text replaced and is shown
	 * again.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A colour of -1 means derive the foreground from the toolbar theme's text colour; if that
	 * theme attribute is 0, activeColor keeps its old value. inactiveColor is computed from
	 * activeColor when the theme exists and equals it otherwise.
	 */
	private void applyColors(int color) {
		if (color == -1) {
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
				activeColor = color;
			}
		} else {
			activeColor = color;
		}
		inactiveColor = activeColor;
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), activeColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}
		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(activeColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// The mode icons start with the inactive tint; updateShuffleIcon and updateRepeatIcon give
		// them the active one when their mode is on.
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(activeColor);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and, for ringtones only, that the device has telephony; each
	 * failure shows its own toast. On success SetRingtoneService gets the item, folder and type.
	 */
	private void setRingtone(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// Notification and alarm sounds may still be set on devices without a phone
					// radio; only the ringtone type is refused.
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.zalveto.bash.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.zalveto.bash.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.zalveto.bash.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Selects the index locally, reads the item through the adapter's playlist, hands the playlist
	 * to the service and starts playback with a TRACK_INDEX intent. Nothing is sent when the item
	 * or the service is missing, though the local index has already changed.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null && adapter.playlist != null ? adapter.playlist.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setCacheEnabled(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.zalveto.bash.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the cached title view makes updatePlayerUi take the service's now playing
			// text again, since a null view is one of its refresh conditions.
			trackTitleView = null;
			// Without a binding the same intent is used to bind, and the UI is updated when
			// onServiceConnected runs.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlayerUi();
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * statusText is updated even when the view cannot be found, so onSaveInstanceState still saves
	 * the latest title.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Registers an empty playlist shell carrying the stored modes and this class name with the
	 * manager, then asks it to build the tracks from the four resource arrays and save the result
	 * as JSON. The refresh spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
	 * hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.zalveto.bash.Audio465198.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio465198_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio465198/playlist_892564_367906_465198";
		expander.sourceType = Playlist.SourceType.AUTOMATIC;
		expander.shuffleMode = getShuffleModeSetting();
		expander.repeatMode = getRepeatModeSetting();
		expander.className = getClass().getName();
		// The shell must be set before the intent is sent, since the manager works on its current
		// playlist.
		Audio465198_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.zalveto.bash.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio465198_track_files);
		intent.putExtra("com.zalveto.bash.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio465198_track_titles);
		intent.putExtra("com.zalveto.bash.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio465198_track_descriptions);
		intent.putExtra("com.zalveto.bash.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio465198_track_types);
		intent.putExtra("com.zalveto.bash.PlaylistManager.extra.FILENAME", "Audio465198_playlist.json");
		intent.putExtra("com.zalveto.bash.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Builds the adapter once and afterwards only swaps its playlist, restores the scroll position
	 * saved by savePlaylistState, and then runs any pending autoplay.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean matches = playlist.matches(audioService.getPlaylist());
				// && binds tighter than ||, so this reads "stopped, or paused on another
				// playlist": a service paused on this list, or playing anything, is left alone,
				// but the request is cleared either way.
				if (audioService.isStopped() || audioService.isPaused() && !matches) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With nothing to start the method returns here, since autoPlayPending is already
				// false.
				if (!autoPlayPending) {
					return;
				}
				boolean matches = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !matches) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Shuffle and repeat modes are stored in this named file, apart from the activity-private
	 * preferences that hold list position and player state.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.zalveto.bash.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE with OFF as default; the playlist, then the service, then OFF are used
	 * only when the preferences object is null. valueOf throws if a stored name matches no
	 * constant.
	 */
	private Playlist.RepeatMode getRepeatModeSetting() {
		SharedPreferences preferences = getAudioPreferences();
		Playlist.RepeatMode mode;
		if (preferences != null) {
			mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			mode = null;
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatModeSetting for PLAYLIST_MODE with SEQUENTIAL as default.
	 */
	private Playlist.ShuffleMode getShuffleModeSetting() {
		SharedPreferences preferences = getAudioPreferences();
		Playlist.ShuffleMode mode;
		if (preferences != null) {
			mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			mode = null;
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Saves the first fully visible row, or 0 when no row is fully visible, together with the
	 * playlist's player state and current track, in the activity-private preferences; refreshList
	 * reads "listIndex" back.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Means the service holds a playlist matching this one, whatever its playback state; most UI
	 * updates and broadcasts are gated on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Below Android M no runtime write-settings grant exists, so the check always passes there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no phone
	 * radio.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Without the menu item the request is only recorded, and onCreateOptionsMenu shows the
	 * spinner once the item exists.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(new ProgressBar(this));
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressWhenReady = false;
	}

	/**
	 * Looks up the seek bar on every call. With the service on this playlist the controls are
	 * enabled and, once the player is prepared, filled from the service; otherwise every control
	 * is reset to "no track" and blinking stops.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// The duration becomes the bar's maximum, so progress values and seekTo
					// positions share the service's time unit.
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when it was never set, was dropped with its view,
					// or still says "no track", so an error or metadata text already shown stays.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String positionText;
					if (position != -1) {
						seekBar.setProgress(position);
						positionText = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						positionText = "0:00";
					}
					setCurrentTime(positionText);
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						// Starts the one-second progressUpdater loop only while audio is playing.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is installed on each call; seeks reach the service only for user
				// drags, and only while the service still holds this playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			// The list is redrawn so no row keeps a playing marker once the service leaves this
			// playlist.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The playlist is passed to the manager through its static current playlist before the SAVE
	 * intent starts, which is where the manager reads it.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.zalveto.bash.Audio465198.PlaylistManager.action.SAVE", null, this,
				Audio465198_PlaylistManager.class);
		intent.putExtra("com.zalveto.bash.PlaylistManager.extra.FILENAME", "Audio465198_playlist.json");
		Audio465198_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The running flag keeps a second call from posting the blink runnable twice.
	 */
	private void startBlinking() {
		if (blinkTimer != null) {
			if (!blinkTimer.running) {
				blinkTimer.handler.postDelayed(blinkTimer.runnable, blinkTimer.interval);
				blinkTimer.running = true;
			}
		}
	}

	/**
	 * Does nothing when the current time view has not been found; otherwise it cancels the blink
	 * and makes the time visible again.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.handler.removeCallbacks(blinkTimer.runnable);
			blinkTimer.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleModeSetting());
		updateRepeatIcon(getRepeatModeSetting());
	}

	@Override
	public final void onItemClick(int index) {
		// Negative positions are ignored; RecyclerView reports NO_POSITION as -1.
		if (index < 0) {
			return;
		}
		playTrack(index);
	}

	/**
	 * Each entry's group id names the action and its item id carries the playlist index, which
	 * onContextItemSelected reads back. The track info entry is added only when the item exists,
	 * and the ringtone entry only on devices with telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (menuRingtoneEnabled && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (menuNotificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (menuAlarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (menuShareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio465198_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability of the parent screen is left to the shared checker with the "material" key.
		return parentChecker.isReachable(Audio465198.this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Back from the write-settings screen: if the grant is now present and a request waits,
		// the flow continues with the storage permission step; otherwise the pending request is
		// dropped.
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1
							&& pendingPermissionValue != -1) {
						requestSetSound(pendingPermissionRequest,
								pendingPermissionValue);
					}
				} else {
					pendingPermissionRequest = -1;
					pendingPermissionValue = -1;
				}
				break;
			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and plays the current index, or 0 with no playlist;
	 * prev and next go through the service only when it holds this playlist, and otherwise just
	 * move the local selection and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				// Set index so playback begins at specified item
				audioService.startIndex = 0;

				// "Play" action
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("com.zalveto.bash.extra.TRACK_INDEX",
						(playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra("com.zalveto.bash.extra.PLAYER_TYPE", 0);
				startService(intent);
			}
		} else if (id == R.id.pause) {
			// "Pause" action
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			// "Stop" action
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				// Playlist playing, so move to previous item
				Intent intent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else {
				// Playlist not playing: move to previous item
				if (playlist != null) {
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				// Playlist playing, so move to next item
				Intent intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else {
				// Playlist not playing: move to next item
				if (playlist != null) {
					playlist.moveToNext(Playlist.NextReason.MANUAL);
					RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between its two modes, with a toast naming the new state.
			if (getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatModeSetting();

			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per click.
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Dispatches on the group id set in onCreateItemContextMenu, with the item id as playlist
	 * index. Cases that end in break reach the final return true, so the selection counts as
	 * handled even when nothing was done.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		switch (groupId) {
			case 6: // track info
				if (playlist != null) {
					// The pending item is read by onPrepareDialog for dialog 3, which picks the
					// fetch task, so it must be set before showDialog.
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						pendingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				return true;
			case 1: // ringtone
				if (menuRingtoneEnabled) {
					// The write-settings grant is needed first; requestSetSound then handles the
					// storage permission.
					if (canWriteSettings()) {
						requestSetSound(REQUEST_SET_RINGTONE, itemId);
						return true;
					} else {
						requestWriteSettings(REQUEST_SET_RINGTONE, itemId);
						return true;
					}
				}
				break;
			case 2: // notification sound
				if (menuNotificationEnabled) {
					if (canWriteSettings()) {
						requestSetSound(REQUEST_SET_NOTIFICATION, itemId);
						return true;
					} else {
						requestWriteSettings(REQUEST_SET_NOTIFICATION, itemId);
						return true;
					}
				}
				break;
			case 3: // alarm sound
				if (menuAlarmEnabled) {
					if (canWriteSettings()) {
						requestSetSound(REQUEST_SET_ALARM, itemId);
						return true;
					} else {
						requestWriteSettings(REQUEST_SET_ALARM, itemId);
						return true;
					}
				}
				break;
			case 4: // share
				if (menuShareEnabled) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							// Build the share text
							String text = describeTrack(audioItem);
							// Falls back to "listening to" with the activity title when the item
							// yields no text at all.
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
										ActivityTitles.getTitle(this, stationIndex));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			case 11: // CMD_CACHE_AND_PLAY
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isCacheable()
							&& !audioItem.type.isLive()) {
						// Request code for the pending play intent
						int afterDownloadIntentId = RequestIds.next();
						String title = audioItem.title;
						Intent intent = new Intent(
								"com.zalveto.bash.audio.action.PLAY",
								null, this,
								AudioService.class);
						intent.putExtra("com.zalveto.bash.extra.TRACK_INDEX",
								itemId);
						intent.putExtra("com.zalveto.bash.extra.PLAYER_TYPE",
								0);
						intent.putExtra(
								"com.zalveto.bash.extra.PLAYLIST_ID",
								playlist.id);
						intent.putExtra(
								"com.zalveto.bash.extra.PLAYLIST_MANAGER_PREFIX",
								Audio465198_PlaylistManager
										.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.zalveto.bash.extra.TITLE",
									title);
						}
						// The play intent carries a PendingIntent that reloads this playlist, plus
						// the playlist id, manager prefix and optional title, so the service can
						// rebuild its state after the download.
						Intent playlistLoadIntent = Audio465198_PlaylistManager
								.createLoadIntent(
										this,
										"Audio465198_playlist.json");
						intent.putExtra(
								"com.zalveto.bash.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(
										this,
										RequestIds.next(),
										playlistLoadIntent, 0));
						PendingIntent afterDownloadIntent = PendingIntent.getService(this,
								afterDownloadIntentId, intent, 0);
						if (afterDownloadIntent != null) {
							// A bound cache service queues the download directly; otherwise a
							// DOWNLOAD intent with AUTOPLAY and the pending play intent is sent to
							// start it.
							if (audioCacheService != null) {
								// Attempt to queue it with
								// AudioCacheService
								audioCacheService.startDownload(
										audioItem.uri, false, true,
										afterDownloadIntent);
							} else {
								// AudioCacheService not bound, so send
								// it a command
								Intent cacheIntent = new Intent(
										"com.zalveto.bash.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra(
										"com.zalveto.bash.extra.FROM_URI",
										audioItem.uri);
								cacheIntent.putExtra(
										"com.zalveto.bash.extra.AUTOPLAY",
										true);
								cacheIntent.putExtra(
										"com.zalveto.bash.extra.AUTOPLAY_INTENT",
										afterDownloadIntent);
								startService(cacheIntent);
							}
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG)
									.show();
						}
						return true;
					}
				}
				break;
			case 12: // CMD_CACHE_DOWNLOAD
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isCacheable()
							&& !audioItem.type.isLive()) {
						// Same bound or unbound split as above, with AUTOPLAY false so the file is
						// only stored.
						if (audioCacheService != null) {
							// Attempt to queue it with AudioCacheService
							audioCacheService.download(audioItem.uri);
						} else {
							// AudioCacheService not bound, so send it a
							// command
							Intent intent = new Intent(
									"com.zalveto.bash.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.zalveto.bash.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra(
									"com.zalveto.bash.extra.AUTOPLAY",
									false);
							startService(intent);
						}
						return true;
					}
				}
				break;
			case 13: // CMD_CACHE_CANCEL
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						String uri = audioItem.uri;
						if (audioCacheService.cacheMap != null && uri != null && uri.length() > 0) {
							CacheItem.Status state = audioCacheService.cacheMap.getState(uri);
							// Only queued or downloading items can be cancelled; the cancel intent
							// names the URI, a timestamp and the cache file the service is using.
							if (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING) {
								Intent intent = new Intent("com.zalveto.bash.FileDownloader.action.CANCEL",
										null, audioCacheService.getApplicationContext(), FileDownloader.class);
								intent.putExtra("com.zalveto.bash.extra.FROM_URI", uri);
								intent.putExtra("com.zalveto.bash.extra.TIMESTAMP",
										System.currentTimeMillis());
								intent.putExtra("com.zalveto.bash.extra.AUDIO_CACHE_FILENAME",
										audioCacheService.currentFile);
								audioCacheService.startService(intent);
								return true;
							}
						}
					}
				}
				break;
			case 14: // CMD_PLAY_TRACK
			case 15: { // CMD_PLAY_TRACK_CLICK
				playTrack(itemId);
				return true;
			}
			case 16: // CMD_PLAY_PAUSE
				if (audioService != null && playlist != null) {
					boolean current =
							playlist.matches(audioService.getPlaylist());
					// Pause and stop act only on the item the service is currently on; other rows
					// fall through to the final return.
					if (current && playlist.isCurrentIndex(itemId)) {
						// Toggling playback of currently playing item
						audioService.startIndex = 0;
						audioService.setCacheEnabled(false);
						Intent intent = new Intent(
								audioService.getPauseAction(),
								null,
								this,
								audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			case 17: // CMD_STOP
				if (audioService != null && playlist != null) {
					boolean current =
							playlist.matches(audioService.getPlaylist());
					if (current && playlist.isCurrentIndex(itemId)) {
						// Stopping currently playing item
						audioService.startIndex = 0;
						audioService.setCacheEnabled(false);
						Intent intent = new Intent(
								audioService.getStopAction(),
								null,
								this,
								audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			case 18: { // CMD_MARK_AS_COMPLETED
				if (audioService != null && playlist != null) {
					boolean modified = false;
					boolean current = playlist.matches(
							audioService.getPlaylist());
					// For the playing item the service also seeks back to the start; in both cases
					// the cached progress is set to 0 and the list is redrawn.
					if (current && playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setCacheEnabled(false);
						// Move playback position back to the start
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setItemProgress(
									playlist.getItemUri(itemId),
									0);
						}
						modified = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(
									playlist.getItemUri(itemId), 0);
							modified = true;
						}
					}
					if (modified) {
						RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}
			case 19: { // CMD_DELETE_CACHE_ITEM
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						// A bound service deletes the entry directly; otherwise a DELETE intent
						// carries the URI.
						if (audioCacheService != null) {
							audioCacheService.deleteItem(
									audioItem.uri);
						} else {
							// AudioCacheService not bound, so send it a
							// command
							Intent intent = new Intent(
									"com.zalveto.bash.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.zalveto.bash.extra.FROM_URI",
									audioItem.uri);
							startService(intent);
						}
						return true;
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Sets up the toolbar, inflates the controls, wires the buttons and list, finds stationIndex,
	 * restores saved state, reads the autoplay extra, and then chooses between loading, expanding
	 * or building the playlist before the volume stream, ads and colours.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Initialize LocalBroadcastManager
		localBroadcastManager = LocalBroadcastManager
				.getInstance(this);

		// Set up title bar
		this.setToolbarTitle(R.string.Audio465198_activity_title);

		// Handle media controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The stub becomes the music_controls layout; with NO_ID as inflated id the inflated root
		// keeps the id from its own layout.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Matches "package." plus each array entry against this class name: an entry "Audio465198"
		// matches "com.zalveto.bash.Audio465198".
		if (stationIndex == -1) {
			final String[] classNames = getResources().getStringArray(R.array
					.activity_000_classes);
			final String name = this.getClass().getName();
			final String packageName = this.getPackageName() + ".";
			int classIndex = -1;
			for (int idx = 0, len = classNames.length; idx < len; idx++) {
				if (name.equals(packageName + classNames[idx])) {
					classIndex = idx;
					break;
				}
			}

			stationIndex = classIndex;
		}

		boolean showingTempTrackInfo = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackInfoItem =
					savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch was running when the old instance died, so onCreate asks for a fresh load
			// below.
			if (pendingTrackInfoItem != null) {
				showingTempTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
					savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY =
					savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean(
					"PlaylistIsExpandable");
		}

		Intent intent = this.getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		autoPlayPending = false;

		// When the manager is idle, an expandable playlist is requested from it, and anything else
		// is built here from the resource arrays. When the manager is busy its broadcast will
		// bring the list, so only the flags and the spinner are set.
		if (!Audio465198_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
					Playlist.isExpandable(this);
			if (playlistExpandable) {
				refreshNeeded = true;
				// A max age of 0 is passed when a track info dialog was open before recreation.
				// Otherwise a day is used.
				loadPlaylist(showingTrackInfo
						|| showingTempTrackInfo ? 0
						: DateUtils.DAY_IN_MILLIS);
			} else {
				// Create Playlist.PlaylistExpander object to build Playlist
				final Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);

				// Set required values
				expander.playlistId = "Audio465198/playlist_892564_367906_465198";
				expander.expanderMode =
						Playlist.PlaylistExpander.ExpanderMode
								.DEFAULT;

				// Load tracks for Playlist
				final Resources res = getResources();
				expander.setTracks(
						res.getStringArray(R.array.Audio465198_track_files),
						res.getStringArray(R.array.Audio465198_track_titles),
						res.getStringArray(
								R.array.Audio465198_track_descriptions),
						res.getStringArray(R.array.Audio465198_track_types));
				expander.sourceType =
						Playlist.SourceType.AUTOMATIC;

				// Restore previous shuffle and repeat mode settings
				expander.shuffleMode = getShuffleModeSetting();
				expander.repeatMode = getRepeatModeSetting();

				// Store class name that created the Playlist
				expander.className = this.getClass().getName();

				// Build Playlist
				playlist = expander.build();
				// The built list is shown at once; the service gets it when the connection
				// arrives.
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(this);
				refreshNeeded = playlistExpandable;
			}
			if (Audio465198_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys on this screen change the music stream.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.load();

		// Look up and cache screen orientation
		Display display = ((WindowManager) getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		applyColors(-1);
	}

	/**
	 * Dialog 2 shows track info in a view kept in trackInfoView for later updates; dialog 3 is an
	 * indeterminate progress dialog whose cancel stops the fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2: { // track info
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle(R.string.track_info_dialog_title);
				return alert.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Allow hiding dialog from back
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Allow hiding dialog from back
						showingTrackInfo = false;
					}
				}).create();
			}
			case 3: { // getting track info
				ProgressDialog progressDialog = new ProgressDialog(
						Audio465198.this);
				progressDialog.setMessage(this.getString(
						R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					// Cancelling with no task running leaves the dialog in place for the system to
					// dismiss; with a task, it is cancelled and the dialog removed so it is
					// rebuilt next time.
					public void onCancel(DialogInterface dialog) {
						// Allow cancelling getting track info
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							Audio465198.this
									.removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			default:
				break;
		}

		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareOptionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable
						.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only for expandable playlists, and a spinner asked for earlier is
		// shown now that the item exists.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Allow adding menu items in subclasses
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.load();
	}

	@Override
	protected void onDestroy() {
		// The running fetch is cancelled so its listener does not show dialogs for a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * The shuffle choices leave handled false, so super.onOptionsItemSelected still receives them
	 * and decides the return value; the repeat choices count as handled only when a playlist
	 * exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		boolean handled = false;
		if (itemId == R.id.shuffle_mode_off) {
			// Set shuffle mode to off
			this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					null);
		} else if (itemId == R.id.shuffle_mode_on) {
			// Set shuffle mode to shuffle
			this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					null);
		} else if (itemId == R.id.repeat_mode_off) {
			// Set repeat mode to off
			if (playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (itemId == R.id.repeat_mode_single) {
			// Set repeat mode to single track
			if (playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						null);
				handled = true;
			}
		} else if (itemId == R.id.repeat_mode_all) {
			// Set repeat mode to all tracks
			if (playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						null);
				handled = true;
			}
		} else if (itemId == R.id.goto_current_track) {
			// Scrolls only to a valid current index; otherwise a toast says there is no current
			// track.
			if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())
					&& layoutManager != null) {
				layoutManager.scrollToPosition(playlist.getCurrentIndex());
			} else {
				Toast.makeText(Audio465198.this,
						R.string.no_current_track,
						Toast.LENGTH_LONG).show();
			}
			handled = true;
		} else if (itemId == R.id.refresh) {
			// Get new playlist from source
			this.savePlaylistState();
			this.expandPlaylist();

			handled = true;
		} else if (itemId == R.id.share) {
			String text = "";

			// The service's now playing text and shareable URI are preferred when a track is
			// prepared; otherwise the local current item is described, and the activity title is
			// the last fallback.
			if (audioService != null && audioService.isPrepared()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0
						&& !trackTitle.equals(
						this.getString(R.string.no_track))) {
					text = this.getString(R.string.listening_to,
							trackTitle);
				}

				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasShareableUri()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem audioItem = playlist.getCurrentItem();

				text = describeTrack(audioItem);
			}

			if (text.length() == 0) {
				text = this.getString(R.string.listening_to,
						ActivityTitles.getTitle(this, stationIndex));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			this.startActivity(intent);

			handled = true;
		} else if (itemId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				this.startService(intent);
			}

			handled = true;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}

			return false;
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// List position and playback state are saved on every pause, so they survive the activity
		// being killed in the background.
		savePlaylistState();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Dialog 2 copies the stored fields into its views; dialog 3 starts the fetch for the
		// pending item, choosing a URL, asset or stream task.
		switch (id) {
			case 2: // CMD_TRACK_INFO
				// Fields are applied only while the dialog is meant to be shown, which also covers
				// recreation from a saved bundle.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (textView != null) {
						textView.setText((trackInfoTitle != null
								&& trackInfoTitle.length() > 0)
								? trackInfoTitle
								: this.getString(
								R.string.track_has_no_title));
					}
					View headingView = trackInfoView
							.findViewById(R.id.artist_heading);
					View lineView = trackInfoView
							.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.artist_text);
					if (trackInfoArtist != null
							&& trackInfoArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView
							.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView =
							trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView =
							trackInfoView.findViewById(R.id.shoutcast_line);
					textView =
							(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView =
							trackInfoView.findViewById(R.id.description_heading);
					lineView =
							trackInfoView.findViewById(R.id.description_line);
					textView =
							(TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView =
									(ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after layout has measured the
								// description; scrolling earlier would be clamped to the old
								// height.
								scrollView.post(
										new Runnable() {
											public void run() {
												scrollView
														.scrollTo(0,
																trackInfoScrollY);
											}
										});
							}
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3: { // fetching track info
				final AudioItem audioItem = pendingTrackInfoItem;
				// With no pending item, as after the fetch finished, the dialog is removed on a
				// later message instead of inside the prepare callback.
				if (audioItem == null) {
					if (handler != null) {
						handler.post(new Runnable() {
							public void run() {
								Audio465198.this
										.removeDialog(3);
							}
						});
					}
					return;
				}
				// Live items fetch their metadata from the item URL unless hasNewStatus says it
				// matches the last failed parse, in which case an empty info dialog is shown at
				// once.
				if (audioItem.type.isLive()) {
					String trackInfoUrl = audioItem.uri;
					if (!hasNewStatus(trackInfoUrl)) {
						// The metadata URL hasn't changed, so don't
						// hit the server
						showTrackInfo(audioItem, Track.empty());
						return;
					}
					pendingTrackInfoItem = audioItem;
					UrlTrackInfoTask task = new UrlTrackInfoTask(
							new TrackInfoTaskListener() {
								public void onTrackInfo(Track track) {
									showTrackInfo(audioItem, track);
								}

								// A stopped failure still opens the dialog without metadata; any
								// other failure only closes the progress dialog so the user can
								// try again. Both record the returned HTML first.
								public void onParsingFailed(boolean stopped,
								                            String html) {
									if (!Audio465198.this.isFinishing()) {
										lastBadHtml = html;
										if (stopped) {
											showTrackInfo(
													audioItem, null);
										} else {
											// Just close the progress
											// dialog and try again later
											trackInfoTask = null;
											pendingTrackInfoItem = null;
											if (handler != null) {
												handler.post(
														new Runnable() {
															public void run() {
																Audio465198.this
																		.removeDialog(
																				3);
															}
														});
											}
										}
									}
								}

								public void onTrackInfoError(Throwable t) {
									if (!Audio465198.this.isFinishing()) {
										showTrackInfo(audioItem, null);
									}
								}
							});
					trackInfoTask = task;
					// Returning right after execute leaves pendingTrackInfoItem set while the task
					// runs, so a recreation starts the fetch again.
					task.execute(new String[]{trackInfoUrl});
					return;
				}
				pendingTrackInfoItem = audioItem;
				TrackInfoTaskListener listener = new TrackInfoTaskListener() {
					public void onTrackInfo(Track track) {
						showTrackInfo(audioItem, track);
					}

					public void onParsingFailed(boolean stopped,
					                            String html) {
						if (!Audio465198.this.isFinishing()) {
							lastBadHtml = html;
							if (stopped) {
								showTrackInfo(
										audioItem, null);
							} else {
								// Just close the progress
								// dialog and try again later
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									handler.post(
											new Runnable() {
												public void run() {
													Audio465198.this
															.removeDialog(
																	3);
												}
											});
								}
							}
						}
					}

					public void onTrackInfoError(Throwable t) {
						if (!Audio465198.this.isFinishing()) {
							showTrackInfo(audioItem, null);
						}
					}
				};
				// Asset items are opened from the APK; the listener is the same as for streams.
				if (audioItem.isAsset()) {
					// Asset track
					AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
					trackInfoTask = task;
					try {
						// A non-empty folder is prefixed with a slash: folder "music" and URI
						// "a.mp3" open "music/a.mp3"; an empty folder opens "a.mp3".
						String playlistFolder = playlist.folder;
						String filename = audioItem.uri;
						if (playlistFolder != null && !"".equals(playlistFolder)) {
							filename = playlistFolder + "/"
									+ filename;
						}
						AssetFileDescriptor afd = this.getAssets()
								.openFd(filename);
						task.execute(new AssetFileDescriptor[]{afd});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(
									new Runnable() {
										public void run() {
											Audio465198.this
													.showTrackInfo(
															audioItem,
															null);
										}
									});
						}
						return;
					}
				}
				// Other items are read as a stream from their URI.
				StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
				trackInfoTask = task;
				task.execute(new String[]{audioItem.uri});
				return;
			}
			default:
				break;
		}
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the stored modes; an unknown repeat
	 * mode checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu
				.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem subItem;
				Playlist.ShuffleMode shuffleMode =
						getShuffleModeSetting();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					subItem = subMenu
							.findItem(R.id.shuffle_mode_off);
				} else {
					subItem = subMenu
							.findItem(R.id.shuffle_mode_on);
				}
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu
				.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				int repeatItemId;
				Playlist.RepeatMode repeatMode =
						this.getRepeatModeSetting();
				switch (repeatMode) {
					case OFF:
						repeatItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatItemId = R.id.repeat_mode_all;
						break;
					default:
						repeatItemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem subItem = subMenu.findItem(repeatItemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// A granted storage permission sets the sound for the stored index; a denial does nothing.
		// Unknown codes go to super.
		switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				if (grantResults.length > 0
						&& grantResults[0]
						== PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionValue,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_SET_NOTIFICATION:
				if (grantResults.length > 0
						&& grantResults[0]
						== PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionValue,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_SET_ALARM:
				if (grantResults.length > 0
						&& grantResults[0]
						== PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionValue,
							RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
		}

		// The pending request is cleared after every result, granted or not.
		pendingPermissionRequest = -1;
		pendingPermissionValue = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed on return: an expanded one is expanded again,
		// and a saved one is loaded again if no older than a day.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio465198_PlaylistManager.getStatus(this);
			switch (status) {
				case EXPANDED:
					this.expandPlaylist();
					break;
				case SAVED:
					this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
					break;
				default:
					break;
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Written only while a fetch runs; onCreate uses its presence to ask for a fresh load.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo",
					pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is shown; otherwise
		// the last stored value is not saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView =
					trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady",
				progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences
				.getPlayerType(this);

		// The serviceBinding check stops a second bind while the first connection is still on its
		// way.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			// Create the service
			Intent intent = new Intent("com.zalveto.bash.audio.action.START",
					null, this, AudioService.class);
			// START only creates and binds the service; playback begins later through play
			// intents.
			intent.putExtra("com.zalveto.bash.extra.PLAYER_TYPE", 0);
			this.bindService(intent, playerConnection,
					Context.BIND_AUTO_CREATE);
		}

		// All three receivers listen on the local broadcast manager, so only broadcasts sent
		// inside this app reach them.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter(
							AudioServiceReceiver.STATE_CHANGED);
			intentFilter.addAction(
					AudioServiceReceiver.NOW_PLAYING_TEXT_CHANGED);
			intentFilter.addAction(
					AudioServiceReceiver.POSITION_CHANGED);
			intentFilter.addAction(
					AudioServiceReceiver.TRACK_CHANGED);
			intentFilter.addAction(
					AudioServiceReceiver.ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			localBroadcastManager
					.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter(
							SetRingtoneReceiver.RINGTONE_SET);
			intentFilter.addAction(
					SetRingtoneReceiver.ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			localBroadcastManager.registerReceiver(ringtoneReceiver,
					intentFilter);
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter(
							PlaylistManagerReceiver.PLAYLIST_LOADED);
			intentFilter.addAction(
					PlaylistManagerReceiver.PLAYLIST_NOT_LOADED);
			intentFilter.addAction(
					PlaylistManagerReceiver.PLAYLIST_SAVED);
			intentFilter.addAction(
					PlaylistManagerReceiver.PLAYLIST_EXPANDED);
			intentFilter.addAction(
					PlaylistManagerReceiver.ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver(playlistReceiver,
					intentFilter);
		}

		// Refreshes the controls at once, before the service connection arrives, so they show the
		// "no track" state until then.
		updatePlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved when leaving only if the manager is not already saving or
		// expanding it.
		if (playlistExpandable) {
			if (!Audio465198_PlaylistManager.isSavingOrExpanding(
					this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding is done once a bind was started, whether or not its connection completed. Both
		// flags are reset so the next onStart binds again.
		if (serviceBound || serviceBinding) {
			this.unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so the next onStart looks them up again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onToolbarSwatchReady(int color, int foreColor) {
		// -1 means no swatch colour, and the controls keep their background; foreColor is passed
		// on, where -1 makes applyColors use the toolbar theme.
		if (color != -1) {
			toolbarColor = color;

			LinearLayout musicControls =
					(LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyColors(foreColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		/**
		 * The ringtone was set
		 */
		public static final String RINGTONE_SET = "com.zalveto.bash."
				+ "SetRingtoneService" + ".RINGTONE_SET";

		/**
		 * Setting the ringtone failed
		 */
		public static final String ERROR =
				"com.zalveto.bash.SetRingtoneService.ERROR";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (RINGTONE_SET.equals(action)) {
			} else if (ERROR.equals(action)) {
			}
		}

	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * The playlist was loaded
		 */
		public static final String PLAYLIST_LOADED = "com.zalveto.bash"
				+ ".Audio465198.PlaylistManager.broadcast"
				+ ".PLAYLIST_LOADED";

		/**
		 * The playlist could not be loaded
		 */
		public static final String PLAYLIST_NOT_LOADED = "com.zalveto.bash"
				+ ".Audio465198.PlaylistManager.broadcast"
				+ ".PLAYLIST_NOT_LOADED";

		/**
		 * The playlist was saved
		 */
		public static final String PLAYLIST_SAVED = "com.zalveto.bash"
				+ ".Audio465198.PlaylistManager.broadcast"
				+ ".PLAYLIST_SAVED";

		/**
		 * The playlist was expanded
		 */
		public static final String PLAYLIST_EXPANDED = "com.zalveto.bash"
				+ ".Audio465198.PlaylistManager.broadcast"
				+ ".PLAYLIST_EXPANDED";

		/**
		 * The playlist manager encountered an error
		 */
		public static final String ERROR = "com.zalveto.bash"
				+ ".Audio465198.PlaylistManager.broadcast.ERROR";

		/**
		 * LOADED and EXPANDED both adopt the manager's current playlist, apply the stored modes,
		 * sync it into the service and redraw. LOADED also saves the list and restarts blinking
		 * when paused, EXPANDED hides the spinner, NOT_LOADED falls back to expanding, and
		 * ERROR_EXPANDING hides the spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (PLAYLIST_LOADED.equals(action)) {
				// Computed before the playlist is replaced, so it tells whether the service was on
				// the old list or had none; in that case the new list is handed over below.
				boolean isPlayingCurrentPlaylist =
						audioService != null
								&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist()
								.matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatModeSetting();
				Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
				// Load the new playlist and refresh the list
				Playlist loadedPlaylist =
						Audio465198_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// Stored modes override whatever the loaded file carried, so the user's latest
					// choice wins.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshList();

					updateModeIcons();

					// Resave the playlist now that new tracks were loaded
					savePlaylist();

					if (isPlayingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						// Set index so playback begins at specified item
						audioService.startIndex = 0;
					}
					updatePlayerUi();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.State.Paused) {
						startBlinking();
					}
				}
			} else if (PLAYLIST_NOT_LOADED.equals(action)) {
				expandPlaylist();
			} else if (PLAYLIST_EXPANDED.equals(action)) {
				boolean isPlayingCurrentPlaylist =
						audioService != null
								&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist()
								.matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatModeSetting();
				Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
				// Load the new playlist and refresh the list
				Playlist expandedPlaylist =
						Audio465198_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshList();

					updateModeIcons();

					if (isPlayingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						// Set index so playback begins at specified item
						audioService.startIndex = 0;
					}
				}

				hideRefreshProgress();
			} else if (PLAYLIST_SAVED.equals(action)) {
			} else if (ERROR.equals(action)) {
				// See what's in the Intent extras
				String status = intent.getStringExtra(
						"com.zalveto.bash.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws for a status string that names no PlaylistStatus constant.
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		static final String STATE_CHANGED = "com.zalveto.bash"
				+ ".broadcast" + ".STATE_CHANGED";
		static final String POSITION_CHANGED = "com.zalveto.bash"
				+ ".broadcast" + ".POSITION_CHANGED";
		static final String NOW_PLAYING_TEXT_CHANGED = "com.zalveto.bash"
				+ ".broadcast" + ".NOW_PLAYING_TEXT_CHANGED";
		static final String TRACK_CHANGED = "com.zalveto.bash"
				+ ".broadcast" + ".TRACK_CHANGED";
		static final String ERROR = "com.zalveto.bash.broadcast.ERROR";

		/**
		 * Broadcasts are ignored unless the service holds this playlist, so playback from another
		 * screen does not change these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				// Playback is not for this activity's playlist
				return;
			}

			if (STATE_CHANGED.equals(action)) {
				// STATE_CHANGED Intent: set appropriate playback and play/pause
				// button state
				String stateName = intent.getStringExtra(
						"com.zalveto.bash.extra.STATE");
				AudioService.State state = AudioService.State.valueOf(stateName);
				// Preparing shows the pause button and a reset time; Stopped resets everything and
				// blanks a real title; Playing refreshes all controls; Paused shows play and
				// starts the time blink.
				switch (state) {
					case Preparing: // Preparing to start playback
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped: // Playback stopped
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null
								&& !statusText.equals(getString(
								R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing: // Playback started or resumed
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused: // Playback paused
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// Every state change redraws the list so the row markers follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (POSITION_CHANGED.equals(action)) {
				if (seekBar != null) {
					int seekPosition =
							intent.getIntExtra(
									"com.zalveto.bash.extra.SEEK_POSITION",
									0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(
							TimeFormatter.format(seekPosition));
				}
			} else if (NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				// NOW_PLAYING_TEXT_CHANGED Intent: set now playing text
				String metadataText =
						intent.getStringExtra(
								"com.zalveto.bash.extra.NOW_PLAYING_TEXT");
				String filteredText;
				// An empty text shows "no track"; a new text that arrives while the service is
				// stopped and a real title is shown blanks the title instead.
				if (metadataText != null && metadataText.length() != 0) {
					if (audioService != null && audioService.getState()
							== AudioService.State.Stopped
							&& statusText != null && !statusText.equals(
							getString(R.string.no_track))) {
						filteredText = "";
					} else {
						filteredText = metadataText;
					}
				} else {
					filteredText =
							getString(R.string.no_track);
				}
				setTrackTitle(filteredText);
			} else if (TRACK_CHANGED.equals(action)) {
			} else if (ERROR.equals(action)) {
				// ERROR Intent: set error message
				final String message =
						intent.getStringExtra(
								"com.zalveto.bash.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Reconciles the cache entries of every playlist item with the files on disk and, when a
	 * player exists, with the live playback state. doInBackground returns whether anything
	 * changed, and onPostExecute then redraws the list unless the task was cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio465198 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean updated = false;
			Playlist playlist = this.activity.playlist;
			if (playlist != null && this.activity.audioCacheService != null) {
				String externalStorageState =
						Environment.getExternalStorageState();
				boolean externalStorageAvailable = Environment.MEDIA_MOUNTED
						.equals(externalStorageState)
						|| Environment.MEDIA_MOUNTED_READ_ONLY
						.equals(externalStorageState);
				boolean isDownloadAllowed =
						NetworkChecker.isAllowed();
				if (this.activity.audioService != null) {
					// When the service is not on this playlist, AudioItem.empty() stands in for
					// the current item so no row counts as current.
					boolean isPlaying = this.activity.playlist.matches(
							this.activity.audioService.getPlaylist());
					// Playlist is playing
					AudioItem currentItem =
							isPlaying ? this.activity.audioService
									.getCurrentItem()
									: AudioItem.empty();
					int numItems =
							this.activity.playlist.size();
					for (int i = 0; i < numItems; i++) {
						if (this.isCancelled()) {
							break;
						}
						AudioItem audioItem = this.activity.playlist.getItem(i);
						if (audioItem != null) {
							String itemUri = audioItem.uri;
							// URLs are compared after normalising and ignoring case, so different
							// spellings of the same address match.
							boolean isCurrentItem = currentItem != null
									&& audioItem.uri != null
									&& currentItem.uri != null
									&& AudioItem.normalizeUrl(
									audioItem.uri).equalsIgnoreCase(
									AudioItem.normalizeUrl(
											currentItem.uri));

							if (this.activity.audioCacheService.hasItem(
									itemUri)) {
								CacheItem cacheItem = this.activity.audioCacheService
										.getItem(itemUri);

								// A saved entry loses its flag when storage is unavailable or the
								// file is gone; a downloaded entry not yet marked saved becomes
								// saved when its file exists and returns to NONE when it does not.
								if (cacheItem.saved) {
									boolean isSaved = externalStorageAvailable
											&& this.activity.cachedFileExists(cacheItem.path);
									if (!isSaved) {
										this.activity.audioCacheService
												.setItemSaved(
														itemUri,
														false);
										updated = true;
									}
								} else {
									if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
										boolean isSaved = externalStorageAvailable
												&& this.activity.cachedFileExists(cacheItem.path);
										if (isSaved) {
											this.activity.audioCacheService
													.setItemSaved(
															itemUri,
															true);
										} else {
											this.activity.audioCacheService
													.setItemStatus(
															itemUri,
															CacheItem.Status.NONE);
										}
										updated = true;
									}
								}
								CacheItem.Status state =
										cacheItem.status;
								// Queued items start downloading only when the network check
								// allows it; any other case, including queued items with downloads
								// disallowed, goes to the else branch.
								if (isDownloadAllowed
										&& state
										== CacheItem.Status.QUEUED) {
									if (audioItem.isCacheable()
											&& !audioItem.type.isLive()) {
										// Item is queued and downloading is
										// allowed, so start downloading
										this.activity.audioCacheService
												.download(audioItem.uri);
									}
								} else {
									// No longer playing or streaming
									if ((state
											== CacheItem.Status.PLAYING
											|| state
											== CacheItem.Status.STREAMING)
											&& (!isPlaying
											|| !isCurrentItem)) {
										this.activity.audioCacheService
												.setItemStatus(
														itemUri,
														CacheItem.Status.STOPPED);
										updated = true;
									}
								}
							}
							// The current item's status follows the player on every pass:
							// STREAMING or PLAYING while playing, PAUSED while paused.
							if (isPlaying && isCurrentItem) {
								// Update state of currently playing item in
								// AudioCacheService
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.audioCacheService
												.setItemStatus(
														itemUri,
														CacheItem.Status.STREAMING);
									} else {
										this.activity.audioCacheService
												.setItemStatus(
														itemUri,
														CacheItem.Status.PLAYING);
									}
									updated = true;
								} else if (this.activity.audioService.isPaused()) {
									this.activity.audioCacheService
											.setItemStatus(
													itemUri,
													CacheItem.Status.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Playlist is not playing, so only check the saved
					// cache files
					int numItems = this.activity.playlist.size();
					for (int i = 0; i < numItems; i++) {
						if (this.isCancelled()) {
							break;
						}
						AudioItem audioItem = this.activity.playlist.getItem(i);
						if (audioItem != null) {
							String itemUri = audioItem.uri;
							if (this.activity.audioCacheService.hasItem(
									itemUri)) {
								CacheItem cacheItem = this.activity.audioCacheService
										.getItem(itemUri);

								if (cacheItem.saved) {
									boolean isSaved = externalStorageAvailable
											&& this.activity.cachedFileExists(cacheItem.path);
									if (!isSaved) {
										this.activity.audioCacheService
												.setItemSaved(
														itemUri,
														false);
										updated = true;
									}
								} else {
									if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
										boolean isSaved = externalStorageAvailable
												&& this.activity.cachedFileExists(cacheItem.path);
										if (isSaved) {
											this.activity.audioCacheService
													.setItemSaved(
															itemUri,
															true);
										} else {
											this.activity.audioCacheService
													.setItemStatus(
															itemUri,
															CacheItem.Status.NONE);
										}
										updated = true;
									}
								}
							}
						}
					}
				}
			}

			return updated;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// The Boolean returned by doInBackground; the list is redrawn only when an entry
			// changed and the task was not cancelled.
			boolean updated = (Boolean) result;
			if (!this.isCancelled() && updated) {
				if (this.activity.recyclerView != null) {
					RecyclerView.Adapter adapter =
							this.activity.recyclerView.getAdapter();
					// Refresh the recycler views
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
