package com.zalveto.bash;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The items of one cache file, by uri. Every status change is told to statusListener and every
 * file the map deletes to deleteListener. Savers and loaders read it from other threads.
 */
public class AudioCacheMap {

    /**
     * Told when a downloaded file has been deleted, or could not be.
     */
    public interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean isSuccess);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    AudioCacheApi.StatusListener statusListener;
    DeleteListener deleteListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem find(String fromUri) {
        return (fromUri != null) ? items.get(fromUri) : null;
    }

    private CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    public boolean hasItem(String fromUri) {
        return find(fromUri) != null;
    }

    /**
     * @return true when the item's file has been downloaded and is kept.
     */
    public boolean isCached(String fromUri) {
        CacheItem item = find(fromUri);
        return (item != null) && item.saved;
    }

    /**
     * @return the item, or an empty one when the uri has none.
     */
    public CacheItem getItem(String fromUri) {
        CacheItem item = find(fromUri);
        return (item != null) ? item : CacheItem.empty();
    }

    public CacheItem.Status getState(String fromUri) {
        return getItem(fromUri).status;
    }

    public String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    public void setPath(String fromUri, String path) {
        obtain(fromUri).path = path;
    }

    public void setSaved(String fromUri, boolean isSaved) {
        obtain(fromUri).saved = isSaved;
    }

    public void setProgress(String fromUri, int progress) {
        obtain(fromUri).progress = progress;
    }

    public void setStatus(String fromUri, CacheItem.Status status) {
        CacheItem item = obtain(fromUri);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    }

    /**
     * The folder of the app's own storage where downloads are kept: on external storage when it is
     * there, else among the app's files.
     */
    public String getDirectory() {
        Context context = NetworkChecker.context;
        File directory = context.getExternalFilesDir("audio_cache");
        if (directory == null) {
            directory = new File(context.getFilesDir(), "audio_cache");
        }
        return directory.getPath();
    }

    /**
     * A path in getDirectory for the download of a uri. It keeps the uri's file name, so the
     * player can tell its type, behind the uri's hash, so two uris with one name do not meet.
     */
    public String createPath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        name = (name != null) ? name.replaceAll("[^\\w.-]", "_") : "";
        return new File(getDirectory(), Integer.toHexString(fromUri.hashCode()) + "_" + name).getPath();
    }

    /**
     * Take in the items of another map. Its items replace those here, except that an item whose
     * file is kept is not replaced by one without a file. When both kept a file for a uri at
     * different paths, the file here is deleted.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String    fromUri = entry.getKey();
            final CacheItem item    = entry.getValue();
            CacheItem old = items.get(fromUri);
            if (old != null) {
                if (old.saved && !item.saved) {
                    continue;
                }
                if (old.saved && !old.path.equals(item.path)) {
                    final String path = old.path;
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onFinished(boolean isSuccess) {
                            if (deleteListener != null) {
                                deleteListener.onDeleted(fromUri, path, isSuccess);
                            }
                        }
                    }).execute(path);
                }
            }
            items.put(fromUri, item);
            if ((statusListener != null) && ((old == null) || (old.status != item.status))) {
                statusListener.onStatusChanged(fromUri, item.status);
            }
        }
    }
}
