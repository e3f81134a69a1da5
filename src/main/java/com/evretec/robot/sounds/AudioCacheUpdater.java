/*
 * Handles only SET_DOWNLOADED: pins the key, marks it DOWNLOADED and saves the cache named by
 * AUDIO_CACHE_FILENAME. It works on the registered map when there is one, and otherwise on a map
 * read from that file or newly made for it. The outcome goes out as a local broadcast with the
 * key, plus the path and autoplay extras from the request on success.
 */
package com.evretec.robot.sounds;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache that is not the current one: in its registered map when
 * it is in memory, else in its file.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.evretec.robot.sounds.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.evretec.robot.sounds.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_PREFIX = "com.evretec.robot.sounds.extra.";

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
        Intent broadcast = new Intent();
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            // A map read here is not registered, so the change reaches only the file.
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    // No file yet means no entries, so an empty map with the current size limit is
                    // created and written.
                    map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                }
            }
            // Pinning comes first because setState(DOWNLOADED) runs trim, which deletes only
            // unpinned entries, so this entry is kept; the files of other unpinned entries may
            // still be deleted from disk.
            map.setPinned(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.save(this, fileName);
            if (cancelled) {
                // CANCELLED still follows a completed save; the path and autoplay extras are left
                // out.
                broadcast.setAction(BROADCAST_PREFIX + "CANCELLED");
            } else {
                broadcast.setAction(BROADCAST_PREFIX + "SAVED");
                broadcast.putExtra(EXTRA_PREFIX + "PATH", path);
                broadcast.putExtra(EXTRA_PREFIX + "AUTOPLAY", intent.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false));
                broadcast.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT"));
            }
        } catch (IOException e) {
            e.printStackTrace();
            broadcast.setAction(BROADCAST_PREFIX + "ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_PREFIX + "KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
