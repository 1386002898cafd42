package com.mivorio.dev230101.app279735;

/**
 * One entry of an AudioCacheMap. fileName is the cached file's name in the cache directory;
 * pinned means that the file is on storage and is kept.
 */
public class CacheItem {

    public enum CacheItemState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * empty() always returns this one instance, and its fields are public, so a change made
     * through it shows for every caller.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public boolean pinned;
    public String fileName = "";
    public int size;
    public CacheItemState state = CacheItemState.NONE;

    public static CacheItem empty() {
        return EMPTY;
    }
}
