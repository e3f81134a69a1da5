/*
 * Handles each intent on IntentService's worker thread, one at a time. It reads the sound, asset
 * folder and ringtone type from the extras and copies the sound, from assets or from the web, into
 * the public directory for that type. It then registers the copy with MediaStore and makes it the
 * system default. Every intent ends with a local broadcast whose action carries RINGTONE_SET or
 * ERROR, so a listener always hears how the steps ended.
 */
package com.evretec.robot.sounds;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a sound the default ringtone, notification sound or alarm: copies it to the public folder
 * for that type, registers the copy with the media store and sets it as the default.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.evretec.robot.sounds.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without this extra the sound becomes the phone ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless every step succeeds up to a non-null insert.
        String result = "ERROR";
        try {
            // Any type other than notification or alarm, including the default, lands in the
            // ringtones directory.
            String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                    : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            // The file name is the URL's last segment, so "sounds/beep.ogg" gives "beep.ogg"; a
            // URL with no slash is used whole because lastIndexOf returns -1 and -1 + 1 is 0.
            String name = item.url.substring(item.url.lastIndexOf('/') + 1);
            File file = new File(dir, name);

            // Assets are opened inside the folder when it is non-empty, so folder "fx" and url
            // "beep.ogg" open "fx/beep.ogg"; other items are fetched over the network.
            InputStream in = item.isAsset()
                    ? getAssets().open(((folder != null) && !"".equals(folder)) ? folder + "/" + item.url : item.url)
                    : new URL(item.url).openStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }

            String extension = MimeTypeMap.getFileExtensionFromUrl(name);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // An extension the platform does not know still gets a generic audio type.
            values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            ContentResolver resolver = getContentResolver();
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // Removing any row that already points at this path keeps a repeated set from leaving
            // two media entries for one file.
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            Uri uri = resolver.insert(table, values);
            // A null URI means the media store took no row; the default stays as it was and ERROR
            // is sent.
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            // Failures, including a missing AUDIO_ITEM extra that makes item.url throw, are logged
            // and fall through to the ERROR broadcast.
            e.printStackTrace();
        }
        Intent broadcast = new Intent(PREFIX + result);
        // A receiver gets this broadcast only if its filter lists the default category, because
        // every category an intent carries must be in the filter.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
