package com.zalveto.bash;

/**
 * What the players may change in the audio cache.
 */
public interface AudioCacheApi {

    /**
     * Told of every status change of an item.
     */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }

    void setItemProgress(String fromUri, int progress);

    void setItemStatus(String fromUri, CacheItem.Status status);

    void setItemSaved(String fromUri, boolean isSaved);
}
