/*
 * Mutable per-URL record with package-visible fields, so cache code in this package reads and
 * writes them directly and no method guards their values.
 */
package com.evretec.robot.sounds;

/**
 * One entry of an AudioCacheMap: the file a URL is stored in and what is happening to it.
 */
public class CacheItem {

    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    String fileName;
    CacheState state = CacheState.NONE;
    boolean pinned;
    int progress;
    String tempPath;
    long lastUsed;

    /**
     * An entry for a URL the cache does not know.
     */
    static CacheItem empty() {
        // A new object on each call, so changing it never touches another entry.
        return new CacheItem();
    }
}
