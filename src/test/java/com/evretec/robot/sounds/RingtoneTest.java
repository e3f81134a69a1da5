/*
 * Checks that the sound board's long-press entries copy a sound to public storage, register it
 * with the media store and make it the default ringtone, notification or alarm sound, and that
 * each precondition refuses with a toast. MediaStoreProvider stands in for the media store under
 * the media authority, so inserted rows can be inspected. Each test goes through Host.longPress
 * and host.run, then reads the rows, Settings.System and the copied file.
 */
package com.evretec.robot.sounds;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private Host host;
    private Audio366375 activity;

    /**
     * The media store, the host's part: keeps the rows it is given and serves their files.
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static so tests can read it without the provider instance; onCreate empties it for each
         * new registration.
         */
        static final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            rows.clear();
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Row ids are 1-based positions: the first insert returns .../1, which row() maps back
            // to index 0.
            return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
        }

        private ContentValues row(Uri uri) {
            return rows.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
        }

        @Override
        public String getType(Uri uri) {
            return row(uri).getAsString("mime_type");
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(row(uri).getAsString("_data")), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void start() {
        // Registered under the media authority so the app's media-store inserts reach this
        // provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        activity = Robolectric.buildActivity(Audio366375.class).setup().get();
        // The storage permission is granted, so only the condition a test changes can make setting
        // a sound fail.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.run();
    }

    private void allowWriteSettings(int mode) {
        // Sets the write-settings app op for this app's uid and package, which the tests use to
        // decide whether the activity may write Settings.System directly.
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), mode);
    }

    private String setting(String name) {
        return Settings.System.getString(activity.getContentResolver(), name);
    }

    private void assertDefaultIsCopyOf(String setting, String publicFolder, String asset) {
        // The newest row belongs to the sound just set, and its 1-based id equals the row count,
        // so after the third insert the setting must end in media/3.
        ContentValues row = MediaStoreProvider.rows.get(MediaStoreProvider.rows.size() - 1);
        assertTrue(setting(setting), setting(setting).endsWith("media/external/audio/media/" + MediaStoreProvider.rows.size()));
        File copy = new File(Environment.getExternalStoragePublicDirectory(publicFolder), asset);
        assertEquals(copy.getAbsolutePath(), row.getAsString("_data"));
        assertTrue(copy.length() > 0);
    }

    @Test
    public void eachTypeMakesTheCopiedSoundTheDefault() {
        // The group id chooses the type: the assertions show 1 for ringtone, 2 for notification
        // and 3 for alarm, each used on a different row.
        host.longPress(activity, 0, 1);
        host.run();
        assertDefaultIsCopyOf(Settings.System.RINGTONE, Environment.DIRECTORY_RINGTONES, "beep.ogg");
        assertEquals(Boolean.TRUE, MediaStoreProvider.rows.get(0).getAsBoolean("is_ringtone"));

        host.longPress(activity, 1, 2);
        host.run();
        assertDefaultIsCopyOf(Settings.System.NOTIFICATION_SOUND, Environment.DIRECTORY_NOTIFICATIONS, "boop.ogg");
        assertEquals(Boolean.TRUE, MediaStoreProvider.rows.get(1).getAsBoolean("is_notification"));

        host.longPress(activity, 2, 3);
        host.run();
        assertDefaultIsCopyOf(Settings.System.ALARM_ALERT, Environment.DIRECTORY_ALARMS, "zap.ogg");
        assertEquals("audio/ogg", MediaStoreProvider.rows.get(2).getAsString("mime_type"));
    }

    @Test
    public void withoutWriteSettingsAccessTheSettingsScreenOpensAndTheSoundIsSetOnReturn() {
        // With the app op refused, the activity asks first, and its dialog's positive button opens
        // the system screen for this permission.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        host.longPress(activity, 3, 2);
        host.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.getAction());
        assertNull(setting(Settings.System.NOTIFICATION_SOUND));

        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // The op is allowed before the result returns, so the activity can finish setting row 3's
        // copy as the notification sound.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        host.run();
        assertDefaultIsCopyOf(Settings.System.NOTIFICATION_SOUND, Environment.DIRECTORY_NOTIFICATIONS, "hello.ogg");
    }

    @Test
    public void theScreensChecksShowTheirToastAndSetNothing() {
        // Each refusal below changes one condition, restored or left harmless before the next
        // press, so exactly one check fails per press.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        host.longPress(activity, 0, 3);
        host.run();
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        RecyclerView list = activity.findViewById(R.id.recycler);
        ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(1)).sourceType = AudioItem.SourceType.LIVE;
        host.longPress(activity, 1, 2);
        host.run();
        assertEquals("Unable to set a live stream as notification sound", ShadowToast.getTextOfLatestToast());

        // A phone type of none gets the ringtone refused with its own message.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        host.longPress(activity, 0, 1);
        host.run();
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // None of the refused presses inserted a row or wrote a setting.
        assertTrue(MediaStoreProvider.rows.isEmpty());
        assertNull(setting(Settings.System.RINGTONE));
        assertNull(setting(Settings.System.ALARM_ALERT));
        assertNull(setting(Settings.System.NOTIFICATION_SOUND));
    }
}
