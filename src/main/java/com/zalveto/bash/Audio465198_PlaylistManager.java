/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. Load reads a stored file through PlaylistFile, rejects it when
 * it is older than a maximum age, and makes it the shared current playlist held in a static field.
 * Expand builds a new playlist from four resource string arrays using the current playlist's
 * settings, and can then save it; save writes the current playlist to a private app file. Each
 * step records a status in a volatile field and in SharedPreferences, so other components can read
 * it through the static helpers. Cancellation arrives through onStartCommand on the main thread,
 * which sets flags that the worker checks after each load or expansion.
 */
package com.zalveto.bash;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.zalveto.bash.Playlist.PlaylistExpander;
import com.zalveto.bash.Playlist.PlaylistExpander.ExpanderState;
import com.zalveto.bash.Playlist.PlaylistFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio465198_PlaylistManager extends IntentService {
    /**
     * Returned by getActionPrefix; every action and broadcast string below begins with it, while
     * the extra keys use a different prefix.
     */
    private static final String ACTION_PREFIX = "com.zalveto.bash.Audio465198.PlaylistManager.";
    private static final String ACTION_LOAD = "com.zalveto.bash.Audio465198.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.zalveto.bash.Audio465198.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.zalveto.bash.Audio465198.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.zalveto.bash.Audio465198.PlaylistManager.action.CANCEL";
    private static final String PLAYLIST_SAVED_ACTION = "com.zalveto.bash.Audio465198.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_LOADED_ACTION = "com.zalveto.bash.Audio465198.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = "com.zalveto.bash.Audio465198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = "com.zalveto.bash.Audio465198.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR_ACTION = "com.zalveto.bash.Audio465198.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.zalveto.bash.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zalveto.bash.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.zalveto.bash.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.zalveto.bash.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.zalveto.bash.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.zalveto.bash.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalveto.bash.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalveto.bash.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalveto.bash.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * 24 hours; used only when a load intent lacks the max-age extra, since createLoadIntent
     * passes 0, which turns the age check off.
     */
    private static final long MAX_AGE_DEFAULT_MILLISECS = 86400000L;
    private static final String PREF_KEY_PREFIX = "com.zalveto.bash.Audio465198.PlaylistManager";

    /**
     * Static, so it outlives a single service instance; a successful load or expand replaces it,
     * and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * it is only ever set to true, so it stays set for the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for each operation so that onStartCommand and onDestroy can cancel whichever file
     * read, write or expansion is in progress.
     */
    private volatile PlaylistExpander expander;
    private volatile PlaylistFile fileHandler;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Mirrored into SharedPreferences by setStatus; broadcastError and the not-loaded broadcast
     * report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns null without changing the status when the read was cancelled or ended FAILED, so the
     * status stays LOADING from onHandleIntent.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        this.fileHandler = new PlaylistFile();
        Playlist playlist = null;
        try {
            // Taken before reading, so the time spent reading does not count toward the file's
            // age.
            long currentTimeMillis = System.currentTimeMillis();
            this.fileHandler.read(this, fileName);
            if (this.fileHandler.isCancelled()) {
                return null;
            }
            if (this.fileHandler.state == PlaylistFile.FileState.FAILED) {
                return null;
            }
            long age = currentTimeMillis - this.fileHandler.timestamp;
            // A maxAge of 0 or less skips the check. Example: with maxAge 86400000 and a timestamp
            // 90000000 ms before now, age exceeds maxAge and the result is STALE; a timestamp in
            // the future gives a negative age, which is also stale.
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = new Playlist(this.fileHandler, this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService receives the playlist here, before the caller checks for cancellation
            // or broadcasts.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Writes the playlist to a private app file. On success it broadcasts PLAYLIST_SAVED with the
     * file name. A null playlist, an empty name or any IOException leads to ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.fileHandler = new PlaylistFile(playlist);
        try {
            this.fileHandler.state = PlaylistFile.FileState.WRITING;
            DataOutputStream dataOutputStream = null;
            try {
                // MODE_PRIVATE opens a private app file and replaces any existing contents.
                dataOutputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)));
                this.fileHandler.write(dataOutputStream);
                this.fileHandler.state = PlaylistFile.FileState.DONE;
            } catch (IOException e) {
                // Marks the handler FAILED, then rethrows so the outer catch falls through to the
                // error reporting below.
                this.fileHandler.state = PlaylistFile.FileState.FAILED;
                throw e;
            } finally {
                // Flush and close run even when writing failed, and close runs even if flush
                // throws; an IOException from either also reaches the outer catch and is reported
                // as ERROR_SAVING.
                if (dataOutputStream != null) {
                    try {
                        dataOutputStream.flush();
                    } finally {
                        dataOutputStream.close();
                    }
                }
            }
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_SAVED_ACTION);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, fileName);
            this.localBroadcastManager.sendBroadcast(intent);
            // Returning here keeps the error status and broadcast below for failed saves only.
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    public Audio465198_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio465198_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled; every broadcast in this class goes through it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks the handler cancelled only when it is mid-read or mid-write and the status is not
        // SAVING, so a save in progress is left to finish.
        if (!(this.status == PlaylistStatus.SAVING || this.fileHandler == null || (this.fileHandler.state != PlaylistFile.FileState.READING && this.fileHandler.state != PlaylistFile.FileState.WRITING))) {
            this.fileHandler.state = PlaylistFile.FileState.CANCELLED;
        }
        if (this.expander != null && (this.expander.state == ExpanderState.PENDING || this.expander.state == ExpanderState.RUNNING)) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents one at a time on its worker thread; a null intent is
        // ignored.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_DEFAULT_MILLISECS);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);
                // Cancellation takes priority over a successful load: the playlist is not stored
                // as current, even though loadPlaylist has already passed it to AudioService.
                if (this.cancelled || ((this.fileHandler != null && this.fileHandler.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                } else if (loadedPlaylist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(PLAYLIST_LOADED_ACTION);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before broadcasting so that receivers calling getCurrentPlaylist see
                    // the new playlist.
                    currentPlaylist = loadedPlaylist;
                    loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    this.localBroadcastManager.sendBroadcast(loadedIntent);
                    return;
                } else {
                    // The status extra tells receivers why nothing loaded, for example STALE,
                    // NOT_FOUND, ERROR_LOADING, or LOADING when the file handler ended FAILED.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                    this.localBroadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from whatever playlist the last load, expand or
                // setCurrentPlaylist left behind.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // Callers must supply all four array resource ids; with the default 0,
                // getStringArray throws Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A missing file name still passes this test because "".equals(null) is false, and
                // savePlaylist then reports ERROR_SAVING.
                if (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    saveAfterExpanding = true;
                }
                Playlist expandedPlaylist = null;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before the long expand call so that a CANCEL
                        // arriving meanwhile can reach it; the copied settings keep the expanded
                        // playlist's base path, repeat, shuffle and autoplay equal to the source
                        // playlist's.
                        this.expander = new PlaylistExpander(playlist.id, playlist.title);
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        this.expander.basePath = playlist.basePath;
                        this.expander.repeatMode = playlist.repeatMode;
                        this.expander.shuffleMode = playlist.shuffleMode;
                        this.expander.autoPlay = playlist.autoPlay;
                        expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
                // A cancelled expansion is reported as cancelled even if expand returned a
                // playlist.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is replaced before the broadcast. The save runs after
                    // it, so listeners learn of the expansion first and then get a separate saved
                    // or error broadcast.
                    currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    this.localBroadcastManager.sendBroadcast(expandedIntent);
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the current playlist as it stands when this intent is handled, not when it
                // was sent.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            // CANCEL has no effect here; onStartCommand has already set the cancel flags for it.
        }
    }

    /**
     * commit writes synchronously, so any component calling getStatus after a broadcast sent later
     * in the same step reads the new value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PREF_KEY_PREFIX, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the status name so receivers can tell which step failed; the file name and playlist
     * id are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * These helpers read the persisted status, so they work from any component without a running
     * service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check, so a stored playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio465198_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
     * the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREF_KEY_PREFIX, Context.MODE_PRIVATE);
        if (sharedPreferences == null || !sharedPreferences.contains("STATUS")) {
            return PlaylistStatus.UNKNOWN;
        }
        return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other components replace the shared playlist that later EXPAND and SAVE intents use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so CANCEL takes effect while
        // the worker is still busy; stopSelf asks the service to stop, which leads to onDestroy.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.fileHandler != null) {
                this.fileHandler.state = PlaylistFile.FileState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
