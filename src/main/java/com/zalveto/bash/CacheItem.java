package com.zalveto.bash;

/**
 * One entry of an audio cache: where its downloaded file is kept, whether the file is there, what
 * is happening to it and the playback position reached in it.
 */
public class CacheItem {

    /**
     * The steps of a download and the player's use of the item.
     */
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String  path     = "";
    /**
     * True while the downloaded file is kept at path.
     */
    public boolean saved;
    public Status  status   = Status.NONE;
    /**
     * The playback position reached, as the player reports it.
     */
    public int     progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
