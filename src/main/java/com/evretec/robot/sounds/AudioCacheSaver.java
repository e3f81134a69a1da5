/*
 * Saves a registered cache map to its file on a worker thread and reports SAVED, CANCELLED or
 * ERROR as a local broadcast that carries the file name. It runs in the foreground with the cache
 * notification, and AudioCacheUpdater calls startInForeground to show the same one.
 */
package com.evretec.robot.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under the file name to the app's private files.
 * Started as a foreground service, so it shows the cache's notification while it works.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_PREFIX = "com.evretec.robot.sounds.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.evretec.robot.sounds.extra.FILENAME";

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startInForeground(this);
    }

    /**
     * From Android O, a service started with startForegroundService must call startForeground.
     */
    static void startInForeground(android.app.Service service) {
        // Below O no call is made. Because the notification id is R.id.audio_download_notification
        // in both services, the saver and the updater share one notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(R.id.audio_download_notification,
                    new NotificationCompat.Builder(service, "audio_cache")
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                            .build());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        // When no map is registered under the name, or the save throws, the result stays ERROR.
        if (map != null) {
            try {
                map.save(this, fileName);
                // CANCELLED means the service was destroyed during the save; the file has been
                // written all the same.
                result = cancelled ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
