/*
 * On its worker thread, reads a saved cache map by file name, registers it with AudioCacheService
 * and reports the outcome as a local broadcast whose action ends in LOADED, CANCELLED,
 * FILE_NOT_FOUND or ERROR. The merge flag from the request is only passed back in the broadcast,
 * for the receiver to act on.
 */
package com.evretec.robot.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's private files on a worker thread and registers the map with
 * AudioCacheService before it broadcasts LOADED.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_PREFIX = "com.evretec.robot.sounds.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.evretec.robot.sounds.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.evretec.robot.sounds.extra.MERGE_AND_DELETE";

    /**
     * Written in onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.load(this, fileName);
            // If the service was destroyed during the read, the map is dropped instead of
            // registered.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCacheMap(fileName, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        // Because the default category is added, only receivers whose filter lists that category
        // will match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
