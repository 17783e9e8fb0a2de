package com.zalveto.bash;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the cache map of the current cache file and starts FileDownloader, AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater. Their results are turned into AudioCache broadcasts. All
 * receivers use LocalBroadcastManager, so only broadcasts sent within this process reach them.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    LocalBroadcastManager broadcastManager;
    /**
     * Number of downloads holding the service in the foreground; reset to 0 whenever a completion
     * would take it to zero or below.
     */
    private int                   activeDownloads;
    private long                  lastActivityTime;
    private long lastSaveTime;
    /**
     * When the save in flight started; it becomes lastSaveTime once that save is SAVED.
     */
    private long pendingSaveTime;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheApi.StatusListener statusListener;
    private AudioCacheSaverReceiver       saverReceiver;
    /**
     * Name of the save in flight, or empty; used to drop duplicate requests and to match saver
     * results.
     */
    private String                        pendingSaveFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load in flight, or empty; used to drop duplicate requests and to match loader
     * results.
     */
    private String                   pendingLoadFile;
    private AudioCacheUpdaterReceiver updaterReceiver;

    String currentFile = "";
    /**
     * A cache file to load once the save in flight ends; cleared when its load starts.
     */
    private String queuedLoadFile   = "";
    /**
     * Cache maps keyed by cache file name, shared by every instance and created on the first
     * registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Uris with a download in flight; null whenever empty.
     */
    private Set<String>   downloadingFiles;

    /**
     * The listener for file deletions.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String fromUri, String toPath, boolean isSuccess) {
            if (isSuccess) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastError(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    /**
     * The object that associates the audio file name with an item in the cache.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * The listener to be used for items in the cache.
     */
    private AudioCacheApi.StatusListener itemListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.Status status) {
            // Update the timestamp so the change will be saved.
            lastActivityTime = System.currentTimeMillis();
            // Broadcast this status change to registered listeners.
            String statusName = status.name();
            Intent  intent    = new Intent();
            intent.setAction("com.zalveto.bash.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.zalveto.bash.extra.STATUS", statusName);
            intent.putExtra("com.zalveto.bash.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(intent);
            // Forward the event to the registered status listener.
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Precondition: fromUri must not be null. An empty uri reports false without reading
     * preferences. The flag is read from "notfound_" plus the uri in the "AudioCacheService"
     * preferences, where markNotFound writes it.
     */
    static boolean isNotFound(Context context, String fromUri) {
        boolean hasNotFound = false;
        if (fromUri.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(
                "AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                hasNotFound = sharedPreferences.getBoolean("notfound_" + fromUri, false);
            }
        }
        return hasNotFound;
    }

    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSave(currentFile, cacheMap);
        }
    }

    private void startSave(String fileName, AudioCacheMap cacheMap) {
        // Null or empty names and a null map are ignored. A request for the file already being
        // saved is dropped. pendingSaveFile is cleared only by the saver's SAVED, CANCELLED or
        // ERROR broadcast for that file.
        if ((fileName != null) && (fileName.length() > 0) && (cacheMap != null)) {
            // Prevent starting a duplicate request.
            if (!fileName.equals(pendingSaveFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The intent carries only the file name, so the map is published under that name
                // in the static registry, where getCacheMap finds it.
                registerCacheMap(fileName, cacheMap);
                intent.putExtra("com.zalveto.bash.extra.FILENAME", fileName);
                pendingSaveFile = fileName;
                pendingSaveTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Register a cache map under a file name, or remove the registration if the map is null.
     *
     * @param key      The cache file's name.
     * @param cacheMap The map to register.
     */
    public static void registerCacheMap(String key, AudioCacheMap cacheMap) {
        // ConcurrentHashMap rejects null keys and values, so null or empty keys are ignored and a
        // null map means removal. The registry is static, so registrations outlive this service
        // instance.
        if ((key != null) && (key.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(key, cacheMap);
                    return;
                }
                cacheMaps.remove(key);
            }
        }
    }

    public static AudioCacheMap getCacheMap(String key) {
        AudioCacheMap ret = null;
        if ((key != null) && (key.length() > 0) && (cacheMaps != null)) {
            ret = cacheMaps.get(key);
        }
        return ret;
    }

    private static void markNotFound(Context context, String fromUri) {
        if ((fromUri != null) && (fromUri.length() > 0)) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(
                "AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fromUri, true);
                    // apply writes to disk asynchronously, but the in-memory preferences already
                    // hold the flag for isNotFound.
                    editor.apply();
                }
            }
        }
    }

    private boolean hasUnsavedChanges() {
        // Changes count as unsaved while the latest status change is newer than the latest SAVED
        // acknowledgement. Both start at 0, so a fresh instance has nothing to save until a status
        // changes. lastSaveTime is when the acknowledged save started, so a change made while it
        // ran still counts as unsaved.
        return lastActivityTime > lastSaveTime;
    }

    /**
     * Get or lazy-create a notification-builder for downloading status.
     *
     * @return The notification builder.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id "audio_cache" must match the channel created in onCreate, or API 26+
            // does not show the notification. This one builder is reused for every progress
            // update, and setOnlyAlertOnce keeps updates after the first from alerting again.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addDownloading(String fromUri) {
        // downloadingFiles is set to null whenever it empties and is recreated here on the next
        // add. isDownloading treats null as empty.
        if (downloadingFiles == null) {
            downloadingFiles = new ArraySet<>();
        }
        // ArraySet ignores duplicates, so re-adding a uri on the DOWNLOADING event after
        // startDownload added it is harmless.
        downloadingFiles.add(fromUri);
    }

    /**
     * Receivers recognise a failure that has no uri by the empty FILE extra.
     */
    final void broadcastEmptyError() {
        // Send an empty file name to indicate a problem.
        Intent intent = new Intent();
        intent.setAction("com.zalveto.bash.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalveto.bash.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Save the AudioCache to persistent storage.
     *
     * @param fileName The audio cache file's name.
     */
    final void save(String fileName) {
        startSave(fileName, cacheMap);
    }

    @Override
    public final void setItemProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    @Override
    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        // Broadcast this information to registered listeners.
        Intent intent = new Intent();
        intent.setAction("com.zalveto.bash.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalveto.bash.extra.FROM_URI", fromUri);
        intent.putExtra("com.zalveto.bash.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Switch to a (possibly new) cache file. After calling this method the new cache file is the
     * current file.
     *
     * @param fileName The cache file's name.
     * @param merge    true to merge the current map into an already registered map for the file.
     */
    final void switchToFile(String fileName, boolean merge) {
        // With no registered map, an empty map becomes current at once and a load is started; its
        // contents arrive later through AudioCacheLoaderReceiver. An existing map gets this
        // instance's listeners so its events reach this service.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        if (cacheMap == null) {
            cacheMap = new AudioCacheMap(mapListener);
            this.cacheMap = cacheMap;
            this.cacheMap.statusListener = itemListener;
            registerCacheMap(fileName, cacheMap);
            loadFile(fileName);
        } else {
            cacheMap.deleteListener = mapListener;
            cacheMap.statusListener = itemListener;
            // Merges only when asked and when the maps are different objects, so a map is never
            // merged into itself.
            if ((merge) && (this.cacheMap != null) && (cacheMap != this.cacheMap)) {
                cacheMap.merge(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }
        currentFile = fileName;
    }

    public final boolean startDownload(
            String  fromUri,
            boolean overwrite,
            boolean autoplay,
            final PendingIntent pendingIntent) {
        boolean result = false;
        // An uri already tracked returns true without touching the notification or the counter.
        if (isDownloading(fromUri)) {
            // No need to start downloading it again if it is already downloading.
            result = true;
        } else {
            if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
                // A cached item is reused only when overwrite is false and its file still exists.
                // A cached item whose file is gone falls through to a fresh download.
                if ((!overwrite) && cacheMap.isCached(fromUri)) {
                    String toPath = cacheMap.getPath(fromUri);
                    if (new File(toPath).exists()) {
                        // The file already exists; mark the item as "READY" and let the listener
                        // broadcast a notification.
                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.zalveto.bash.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.zalveto.bash.extra.FROM_URI", fromUri);
                        intent.putExtra("com.zalveto.bash.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(intent);
                        result = true;
                    }
                }
                // The file is not available locally; if downloading is possible, start it.
                if ((!result) && NetworkChecker.isAvailable()) {
                    // Set the status for the item to "QUEUED" and the local file path.
                    cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                    // The cache directory must exist before the path is handed to the downloader.
                    // mkdirs returns false when it already exists, which is harmless here.
                    new File(cacheMap.getDirectory()).mkdirs();
                    String toPath = cacheMap.createPath(fromUri);
                    // The new path is stored in the map, so TO_PATH below and later lookups agree.
                    cacheMap.setPath(fromUri, toPath);

                    // Start an instance of FileDownloader to do the actual file download work.
                    Intent downloaderIntent = new Intent(this, FileDownloader.class);
                    downloaderIntent.putExtra("com.zalveto.bash.extra.FROM_URI", fromUri);
                    downloaderIntent.putExtra("com.zalveto.bash.extra.TO_PATH", cacheMap.getPath(fromUri));
                    downloaderIntent.putExtra("com.zalveto.bash.extra.ACCEPT_HEADER", "audio/*");
                    downloaderIntent.putExtra("com.zalveto.bash.extra.AUTOPLAY", autoplay);
                    // Register the file's name with the result so we can direct it
                    // to the right AudioCacheMap.
                    downloaderIntent.putExtra("com.zalveto.bash.extra.AUDIO_CACHE_FILENAME", currentFile);
                    // Add the "time created" information.
                    downloaderIntent.putExtra("com.zalveto.bash.extra.TIMESTAMP", System.currentTimeMillis());
                    // Register the intent to be sent from our downloader's receiver
                    if (pendingIntent != null) {
                        downloaderIntent.putExtra("com.zalveto.bash.extra.AUTOPLAY_INTENT", pendingIntent);
                    }
                    downloaderIntent.putExtra("com.zalveto.bash.extra.OVERWRITE", false);
                    // Indicate that text/html is definitely not a valid mime-type for this download.
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    // Tells FileDownloader to treat a text/html response as unacceptable for this
                    // audio download.
                    unacceptableMimeTypes.add("text/html");
                    downloaderIntent.putStringArrayListExtra("com.zalveto.bash.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    // Show a progress notification and keep it there as long as there are active
                    // downloads.
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    ++activeDownloads;
                    startForeground(R.id.audio_download_notification, notification);
                    startService(downloaderIntent);
                    // Tracked only after the downloader starts. The outcome arrives later through
                    // FileDownloaderReceiver.
                    addDownloading(fromUri);
                    result = true;
                }
            }
        }
        // Returns false only when the map is null, the uri is null or empty, or the file is not
        // available locally and no network is available.
        return result;
    }

    /**
     * Start an AudioCacheLoader instance to load the specified cache file.
     *
     * @param fileName The name of the cache file to load.
     */
    final void loadFile(String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            // Prevent starting a duplicate request.
            if (!fileName.equals(pendingLoadFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.zalveto.bash.extra.FILENAME", fileName);
                pendingLoadFile = fileName;
                startService(intent);
                // Loading the queued file directly satisfies the queue entry.
                if (fileName.equals(queuedLoadFile)) {
                    queuedLoadFile = "";
                }
            }
        }
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.zalveto.bash.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalveto.bash.extra.FROM_URI", fromUri);
        intent.putExtra("com.zalveto.bash.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public final void setItemSaved(String fromUri, boolean isSaved) {
        if (cacheMap != null) {
            cacheMap.setSaved(fromUri, isSaved);
        }
    }

    final void broadcastError(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.zalveto.bash.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalveto.bash.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.zalveto.bash.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    final boolean isDownloading(String fromUri) {
        return ((downloadingFiles != null) && (fromUri != null) && downloadingFiles.contains(fromUri));
    }

    /**
     * Start downloading a media file that is listed in the current cache.
     *
     * @param fromUri The file's identifier in the cache. This is the file's uri.
     * @return true if the download was started successfully, false otherwise.
     */
    public final boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Delete the media file associated with a uri. The item in the cache will be kept, just the
     * downloaded media file is removed from secondary storage.
     *
     * @param fromUri The item's identifier in the cache. This is the file's uri.
     * @return true if an item with the specified id was found in the cache and it was in a valid
     * state, false otherwise.
     */
    public final boolean deleteItem(String fromUri) {
        boolean result = false;
        // Returns true whenever the item is cached, whether the file is deleted, already gone, or
        // has no path. No network is needed. The actual delete finishes later in the callback.
        if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            // Valid request.
            if (cacheMap.isCached(fromUri)) {
                final String path = cacheMap.getPath(fromUri);
                if ((path != null) && (path.length() > 0)) {
                    if (new File(path).exists()) {
                        // Delete the file. Reset the item only after a successful delete.
                        final String finalFromUri = fromUri;
                        FileDeleteTask.DeleteCallback finishedCallback = new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onFinished(boolean isSuccess) {
                                // The item is reset to READY and unsaved only after the file
                                // is gone, so a failed delete leaves it marked as saved.
                                if (isSuccess) {
                                    cacheMap.setSaved(finalFromUri, false);
                                    cacheMap.setStatus(finalFromUri, CacheItem.Status.READY);
                                    broadcastDeleted(finalFromUri, path);
                                } else {
                                    // Unable to delete path, broadcast this error.
                                    broadcastError(finalFromUri,
                                            getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        };
                        FileDeleteTask task = new FileDeleteTask(finishedCallback);
                        task.execute(path);
                    } else {
                        // The file is already gone; just reset the item.
                        cacheMap.setSaved(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    }
                }
                result = true;
            }
        }
        return result;
    }

    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        // Returns CacheItem.empty() rather than null when there is no map.
        return CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        if (cacheMap != null) {
            return cacheMap.hasItem(key);
        }
        return false;
    }

    public final boolean isCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }

    public final String getItemPath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getPath(fromUri);
        }
        return "";
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.zalveto.bash.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalveto.bash.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.zalveto.bash.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalveto.bash.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String fileName = intent.getStringExtra("com.zalveto.bash.extra.AUDIO_CACHE_FILENAME");
            // An event is current only when its cache file name equals currentFile. Events for
            // other files are still applied whenever the current map holds the same uri.
            final boolean isCurrent = ((fileName != null) && fileName.equals(currentFile));
            if ("com.zalveto.bash.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.zalveto.bash.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // Progress only updates the shared notification; the map is not touched.
                    if (isCurrent || cacheMap.hasItem(fromUri)) {
                        final long progress = intent.getLongExtra("com.zalveto.bash.extra.PROGRESS_BYTES", 0L);
                        final long total    = intent.getLongExtra("com.zalveto.bash.extra.TOTAL_BYTES", 0L);
                        final String toPath = intent.getStringExtra("com.zalveto.bash.extra.TO_PATH");
                        String fileDisplayName = "";
                        if (toPath != null) {
                            fileDisplayName = toPath;
                            // Path may use forward slash or backward slash.
                            int i = fileDisplayName.lastIndexOf('/');
                            if (i < 0) {
                                i = fileDisplayName.lastIndexOf('\\');
                            }
                            if (i >= 0) {
                                fileDisplayName = fileDisplayName.substring(i + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileDisplayName)
                                .setProgress((int)total, (int)progress, false)
                                .build();
                        // Using the same id as startForeground updates the foreground notification
                        // in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.zalveto.bash.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.zalveto.bash.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || cacheMap.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.zalveto.bash.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Downloads this instance did not start are tracked as well. Their
                        // completion can then decrement a counter that never counted them, and the
                        // clamp at zero absorbs that.
                        addDownloading(fromUri);
                        // Broadcast this information to registered listeners.
                        Intent newIntent = new Intent();
                        newIntent.setAction("com.zalveto.bash.AudioCache.broadcast.DOWNLOADING");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        newIntent.putExtra("com.zalveto.bash.extra.FROM_URI", fromUri);
                        newIntent.putExtra("com.zalveto.bash.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(newIntent);
                    }
                }
            }
            if ("com.zalveto.bash.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.zalveto.bash.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || cacheMap.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.zalveto.bash.extra.TO_PATH");
                        // Set the item's status to "downloaded" and broadcast this status change.
                        cacheMap.setSaved(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // Run the "Play" intent, if necessary:
                        if (intent.getBooleanExtra("com.zalveto.bash.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.zalveto.bash.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    // CanceledException means the PendingIntent was cancelled.
                                    // Playback is skipped and the rest of the result is still
                                    // handled.
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore.
                                }
                            }
                        }
                        // Evaluated before the uri leaves downloadingFiles below; once it is
                        // removed, isDownloading would report false and a tracked non-current
                        // download would never lower the counter.
                        boolean isBroadcast = isCurrent || isDownloading(fromUri);
                        // Remove the file from the collection of downloading files.
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(fromUri);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        // Broadcast the downloaded event for current and non-current downloads.
                        broadcastDownloaded(fromUri, toPath);
                        // Check if we should stop the foreground operation and no longer show the
                        // progress bar.
                        if (isBroadcast) {
                            // Check to see if this was the last active download and remove the
                            // progress-bar from the status bar when there are now no longer active
                            // downloads.
                            --activeDownloads;
                            // The counter is clamped at zero, so an extra completion cannot leave
                            // it negative. The save is started before stopForeground(true), which
                            // also removes the progress notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // This also runs when the current map holds the item. A download started while
                    // another cache file was current carries that file's name, and only an
                    // AudioCacheUpdater writes the result into that file. It needs fileName,
                    // fromUri and TO_PATH all non-empty; otherwise the result is not recorded in
                    // its own cache file.
                    if (!isCurrent) {
                        // This download belongs to a cache file that is not current; let an
                        // AudioCacheUpdater record it in that file.
                        final String toPath = intent.getStringExtra("com.zalveto.bash.extra.TO_PATH");
                        if ((fileName != null) && (!fileName.isEmpty()) &&
                                (fromUri != null) && (!fromUri.isEmpty()) &&
                                (toPath != null) && (!toPath.isEmpty())) {
                            Intent updaterIntent = new Intent("com.zalveto.bash.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All downloader extras, including AUTOPLAY and AUTOPLAY_INTENT,
                                // are copied first. The puts below then override the cache file
                                // name and add KEY and PATH.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.zalveto.bash.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.zalveto.bash.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.zalveto.bash.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.zalveto.bash.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.zalveto.bash.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || cacheMap.hasItem(fromUri)) {
                        // Set the item's status to "cancelled" and broadcast the event.
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        // If necessary, update the ongoing download count:
                        if (isCurrent || isDownloading(fromUri)) {
                            if (downloadingFiles != null) {
                                downloadingFiles.remove(fromUri);
                                if (downloadingFiles.isEmpty()) {
                                    downloadingFiles = null;
                                }
                            }
                            // Check to see if this was the last active download and remove the
                            // progress-bar from the status bar when there are now no longer active
                            // downloads.
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.zalveto.bash.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.zalveto.bash.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || cacheMap.hasItem(fromUri)) {
                        // Set the item's status to "error" and broadcast the event.
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                        // Immediately broadcast the error message to be displayed.
                        final String message = intent.getStringExtra("com.zalveto.bash.extra.ERROR_MESSAGE");
                        // Falls back to the empty-name error when the downloader sent no message.
                        if ((message != null) && (message.length() > 0)) {
                            Intent errIntent = new Intent();
                            errIntent.setAction("com.zalveto.bash.AudioCache.broadcast.ERROR");
                            errIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errIntent.putExtra("com.zalveto.bash.extra.ERROR_MESSAGE", message);
                            errIntent.putExtra("com.zalveto.bash.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(errIntent);
                        } else {
                            // Return an empty file name to indicate a problem.
                            broadcastEmptyError();
                        }
                        // If necessary, update the ongoing download count:
                        if (isCurrent || isDownloading(fromUri)) {
                            if (downloadingFiles != null) {
                                downloadingFiles.remove(fromUri);
                                if (downloadingFiles.isEmpty()) {
                                    downloadingFiles = null;
                                }
                            }
                            // Check to see if this was the last active download and remove the
                            // progress-bar from the status bar when there are now no longer active
                            // downloads.
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }

                        }
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isHandled = false;
            String action = intent.getAction();
            if ("com.zalveto.bash.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.zalveto.bash.extra.FILENAME");
                if ((fileName != null) && (fileName.length() > 0)) {
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.zalveto.bash.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merge the loaded file's map with the current map and delete the file.
                        if (!fileName.equals(currentFile)) {
                            // A merge load folds another cache file into the current one. The
                            // loaded map absorbs the current map and becomes the map for
                            // currentFile. The source file's registration and storage file are
                            // removed, and it is flagged as not found.
                            AudioCacheMap cacheMap = getCacheMap(fileName);
                            if (cacheMap != null) {
                                // The loaded map replaces the current map.
                                if (cacheMap != null) {
                                    cacheMap.deleteListener = mapListener;
                                    cacheMap.statusListener = itemListener;
                                    if (cacheMap != AudioCacheService.this.cacheMap) {
                                        if (AudioCacheService.this.cacheMap != null) {
                                            // Merge the current map into the loaded map.
                                            cacheMap.merge(AudioCacheService.this.cacheMap);
                                        }
                                    }
                                    AudioCacheService.this.cacheMap = cacheMap;
                                    // Registered under currentFile so getCacheMap(currentFile) and
                                    // later saves use the merged map. Its registration under
                                    // fileName is removed a few steps below.
                                    registerCacheMap(currentFile, AudioCacheService.this.cacheMap);
                                }
                                // Remove the file from local storage.
                                File file = AudioCacheService.this.getFileStreamPath(fileName);
                                final String absolutePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The result of the delete is ignored.
                                    FileDeleteTask.DeleteCallback finishedCallback = new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onFinished(boolean isSuccess) {

                                        }
                                    };
                                    FileDeleteTask task = new FileDeleteTask(finishedCallback);
                                    task.execute(absolutePath);
                                }
                                // Mark the file as not found.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(fileName);
                                    }
                                }
                                isHandled = true;
                            }
                        }
                    } else {
                        // A plain load result is applied only while its file is still current. A
                        // result for another file only ends its pending load.
                        if (fileName.equals(currentFile)) {
                            // If a map is registered under fileName, switchToFile merges the
                            // in-memory map into it, so changes made while the load ran are kept.
                            // If none is registered, it starts from an empty map.
                            switchToFile(fileName, true);
                            if (fileName.equals(queuedLoadFile)) {
                                queuedLoadFile = "";
                            }
                            isHandled = true;
                        } else if (fileName.equals(pendingLoadFile)) {
                            // The loader has registered the map under fileName; this load is over.
                            pendingLoadFile = "";
                        }
                    }
                    if (isHandled) {
                        // Mark the cache as changed and notify the listeners.
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // Merge results leave pendingLoadFile untouched, so a normal load that is
                        // still outstanding is not treated as finished.
                        if (!mergeAndDelete) {
                            pendingLoadFile = "";
                        }
                    }
                }
            } else if ("com.zalveto.bash.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.zalveto.bash.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(pendingLoadFile))) {
                    broadcastCancelled(fileName);
                    pendingLoadFile = "";
                }
            } else if ("com.zalveto.bash.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.zalveto.bash.extra.FILENAME");
                // A missing merge source is only flagged for isNotFound. Only a missing file for
                // the pending normal load is reported as an error.
                if (intent.getBooleanExtra("com.zalveto.bash.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if ((fileName != null) && (fileName.equals(pendingLoadFile))) {
                        // Return an empty file name to indicate a problem.
                        broadcastEmptyError();
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.zalveto.bash.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.zalveto.bash.extra.FILENAME");
                // Errors while merging are ignored.
                if (!intent.getBooleanExtra("com.zalveto.bash.extra.MERGE_AND_DELETE", false)
                        && (fileName != null) && (fileName.equals(pendingLoadFile))) {
                    // Return an empty file name to indicate a problem.
                    broadcastEmptyError();
                    pendingLoadFile = "";
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalveto.bash.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.zalveto.bash.extra.FILENAME");
                // Results for other names are ignored, so a late result from an earlier save
                // cannot clear the marker of the save in flight.
                if ((fileName != null) && (fileName.equals(pendingSaveFile))) {
                    // Any status change after the save started marks the cache unsaved again.
                    lastSaveTime = pendingSaveTime;
                    Intent i = new Intent();
                    i.setAction("com.zalveto.bash.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.zalveto.bash.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(i);
                    pendingSaveFile = "";
                    // A load queued during the save starts once the save ends, whatever the
                    // outcome; CANCELLED and ERROR below do the same.
                    if ((queuedLoadFile != null) && (queuedLoadFile.length() > 0)) {
                        // A file switch was requested while saving was in progress. Start
                        // loading this file.
                        loadFile(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            } else if ("com.zalveto.bash.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.zalveto.bash.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(pendingSaveFile))) {
                    broadcastCancelled(fileName);
                    pendingSaveFile = "";
                    if ((queuedLoadFile != null) && (queuedLoadFile.length() > 0)) {
                        // A file switch was requested while saving was in progress. Start
                        // loading this file.
                        loadFile(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            } else if ("com.zalveto.bash.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.zalveto.bash.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(pendingSaveFile))) {
                    // Return an empty file name to indicate a problem.
                    broadcastEmptyError();
                    pendingSaveFile = "";
                    if ((queuedLoadFile != null) && (queuedLoadFile.length() > 0)) {
                        // A file switch was requested while saving was in progress. Start
                        // loading this file.
                        loadFile(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * A receiver that listens for events from instances of AudioCacheUpdater.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalveto.bash.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.zalveto.bash.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.zalveto.bash.extra.PATH");
                    // Run the "Play" intent, if necessary:
                    if (intent.getBooleanExtra("com.zalveto.bash.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.zalveto.bash.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore.
                            }
                        }
                    }
                    // Only uris still tracked here lower the counter. Others only get the
                    // DOWNLOADED broadcast.
                    if (isDownloading(key)) {
                        // Remove the file from the collection of downloading files.
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(key);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        // Broadcast the downloaded event.
                        broadcastDownloaded(key, path);
                        // Check to see if this was the last active download and remove the
                        // progress-bar from the status bar when there are now no longer active
                        // downloads.
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Not tracked as downloading here; just broadcast the downloaded event.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.zalveto.bash.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.zalveto.bash.extra.KEY");
                // Only a tracked uri changes the counter; other cancellations are ignored.
                if ((key != null) && (key.length() > 0) && isDownloading(key)) {
                    // Remove the file from the collection of downloading files.
                    if (downloadingFiles != null) {
                        downloadingFiles.remove(key);
                        if (downloadingFiles.isEmpty()) {
                            downloadingFiles = null;
                        }
                    }
                    // Check to see if this was the last active download and remove the
                    // progress-bar from the status bar when there are now no longer active
                    // downloads.
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.zalveto.bash.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.zalveto.bash.extra.KEY");
                if ((key != null) && (key.length() > 0) && isDownloading(key)) {
                    // Remove the file from the collection of downloading files.
                    if (downloadingFiles != null) {
                        downloadingFiles.remove(key);
                        if (downloadingFiles.isEmpty()) {
                            downloadingFiles = null;
                        }
                    }
                    // Check to see if this was the last active download and remove the
                    // progress-bar from the status bar when there are now no longer active
                    // downloads.
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //
        //  Set up the local broadcast mechanism.
        //
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkChecker.context = getApplicationContext();
        //
        //  Get the notification manager.
        //
        notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because the
            // NotificationChannel class is new and not in the support library
            CharSequence name = this.getString(R.string.audio_manager_notification_channel);
            // IMPORTANCE_LOW shows download progress without sound, and VISIBILITY_SECRET keeps it
            // off the lock screen.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        //
        //  Set up our initial cache.
        //
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // The constructor sets only the delete listener, so status events need itemListener
        // attached here.
        cacheMap.statusListener = itemListener;
        //
        //  Create our receivers.
        //
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.zalveto.bash.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.zalveto.bash.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.zalveto.bash.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.zalveto.bash.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.zalveto.bash.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.zalveto.bash.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.zalveto.bash.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.zalveto.bash.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            pendingSaveFile = "";
        }

        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.zalveto.bash.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.zalveto.bash.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.zalveto.bash.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.zalveto.bash.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            pendingLoadFile = "";
        }

        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.zalveto.bash.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.zalveto.bash.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.zalveto.bash.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The receivers are already unregistered, so this save's SAVED result never updates this
        // instance.
        saveIfChanged();

        if (cacheMap != null) {
            // The map stays in the static registry after the service ends. Clearing its listeners
            // stops it from calling into this destroyed instance.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action, because a null action throws here. With
        // START_NOT_STICKY the system does not restart the service with a null intent.
        String action = intent.getAction();
        if (action.equals("com.zalveto.bash.AudioCache.action.START")) {
            // Nothing to do for this action.
        } else if (action.equals("com.zalveto.bash.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.zalveto.bash.extra.FILENAME");
            if ((fileName == null) || (fileName.length() == 0)) {
                // If no file name is specified that means to save the current cache.
                if ((currentFile != null) && (currentFile.length() > 0)) {
                    fileName = currentFile;
                }
            }
            // Without ONLY_IF_CHANGED the save always starts. If there is no name and no current
            // file, startSave ignores the request.
            if ((!intent.getBooleanExtra("com.zalveto.bash.extra.ONLY_IF_CHANGED", false)) || hasUnsavedChanges()) {
                save(fileName);
            }
        } else if (action.equals("com.zalveto.bash.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.zalveto.bash.extra.FILENAME");
            if ((fileName == null) || (fileName.length() == 0)) {
                // If no file name is specified that means to load the current cache.
                if ((currentFile != null) && (currentFile.length() > 0)) {
                    fileName = currentFile;
                }
            }
            // loadFile ignores a null or empty name.
            loadFile(fileName);
        } else if (action.equals("com.zalveto.bash.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action.
        } else if (action.equals("com.zalveto.bash.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.zalveto.bash.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.zalveto.bash.extra.OVERWRITE", false);
            // Should we start the intent that will play the media file when it is downloaded?
            boolean autoplay = intent.getBooleanExtra("com.zalveto.bash.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.zalveto.bash.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.zalveto.bash.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.zalveto.bash.extra.FROM_URI");
            deleteItem(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
