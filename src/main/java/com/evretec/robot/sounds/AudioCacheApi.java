/*
 * Declares the calls a bound client makes on the audio cache, keyed by URL: lookups, paths,
 * progress and state updates, downloads and deletion, plus a listener for state changes.
 */
package com.evretec.robot.sounds;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the audio cache.
 */
public interface AudioCacheApi {

    interface AudioCacheListener {
        /**
         * newState is the state the entry has just been given.
         */
        void onStateChanged(String url, CacheItem.CacheState newState);
    }

    CacheItem getItem(String url);

    boolean isCached(String url);

    boolean isDownloaded(String url);

    String getFilePath(String url);

    String getFileName(String urlFileName);

    void setProgress(String url, int progress);

    void setProgressWithState(String url, int progress, CacheItem.CacheState state);

    void setState(String url, CacheItem.CacheState state);

    boolean downloadIfMissing(String url);

    boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCached(String url);

    String getCacheDirectory();
}
