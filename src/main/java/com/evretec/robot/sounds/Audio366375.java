/*
 * Runs a sound board screen that lists playlist tracks in a RecyclerView and plays them through a
 * bound playback service, with a second bound cache service tracking downloads and per-track
 * progress. The playlist is built at once from four resource string arrays, or, when it is
 * expandable, loaded or expanded by the playlist manager service, which reports back through local
 * broadcasts. Long-pressing a row opens a context menu that can set the track as ringtone,
 * notification or alarm sound after the storage and write-settings permissions are granted, or
 * download, delete, share, play, pause or show its track info. onStart binds both services and
 * registers the broadcast receivers, and onStop saves the playlist, unbinds and unregisters them.
 * Playback is stopped when the user leaves the screen, but not across a rotation.
 */
package com.evretec.robot.sounds;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Sound board activity.
 */
public class Audio366375 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so every instance of the activity shares it; isParentReachable asks it whether the
     * parent screen tagged "material" can be reached.
     */
    private static AndromoActivity.NavigationHelper navHelper = new AndromoActivity.NavigationHelper();

    /**
     * Shows one row per playlist item; the adapter is created on the first updateAdapter call and
     * later only has its playlist swapped.
     */
    protected RecyclerView recyclerView;
    /**
     * Also used by saveListPosition and restoreListPosition to remember the first fully visible
     * row between visits.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu keeps the Refresh item, and set back to null when that item
     * is removed, so the spinner methods check it before use.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a spinner was asked for before the menu existed; onCreateOptionsMenu starts the
     * spinner once the item is ready. Saved under "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;
    /**
     * True only for expandable playlists; decides whether the Refresh menu item is kept.
     */
    private boolean refreshNeeded;

    /**
     * Decides the load path in onCreate and whether onRestart reloads and onStop saves the
     * playlist.
     */
    private boolean playlistExpandable;
    /**
     * The list being shown. It is replaced when the manager broadcasts a loaded or expanded
     * playlist, or when the bound service already holds a matching one.
     */
    private Playlist playlist;
    private PlaylistLoadTask playlistLoadTask;
    /**
     * Overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Taken from the binder in audioConnection; null until the service connects and set back to
     * null in onDestroy, so every use checks it first.
     */
    private AudioService audioService;
    /**
     * Null while unbound. Most download actions fall back to a plain service intent when it is
     * null.
     */
    private AudioCacheService cacheService;
    /**
     * Each receiver field is non-null only while registered, between onStart and onStop, which
     * lets onStart skip a second registration.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Background pass that reconciles cache states with files on storage; started when the cache
     * service connects and cancelled in onStop.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Inflated when dialog 2 is first created; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is open. When it is true, onCreate loads the playlist with
     * a maximum age of 0.
     */
    boolean trackInfoShowing;
    int trackInfoScrollY;
    /**
     * Values shown by the track info dialog; a null or empty value hides its heading, divider and
     * text. All are saved and restored across recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is showing. It is parcelled into
     * the saved state so the fetch can restart after recreation.
     */
    AudioItem pendingItem;
    /**
     * Fetch task for pendingItem; cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * A live item whose url equals this value shows empty stream info instead of fetching it
     * again; see isNewErrorHtml. Saved under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Created with the activity on the main thread, so task listeners post dialog changes back to
     * the UI thread through it.
     */
    private final Handler handler = new Handler();

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    @Override
    public String[] getParentClassNamesArray() {
        // The same array onCreate searches to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Position of this class in activity_000_classes, used for the default share text; stays -1
     * when no entry matches.
     */
    int activityIndex = -1;
    /**
     * Sound type code (1 ringtone, 2 notification, 3 alarm) and row waiting for a permission
     * result; both return to -1 once the request finishes or is refused.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper, passing this activity and the tag "material".
        return navHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Gate the matching context menu entries and actions. Share is off, so the share context entry
     * is never added and case 4 does nothing.
     */
    private boolean alarmAllowed = true;
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean shareAllowed = false;
    /**
     * False here, so onCreateOptionsMenu removes the toolbar Share item.
     */
    private boolean shareVisible = false;
    /**
     * Flipped by timeBlinker on each run to alternate the current-time view between visible and
     * invisible.
     */
    private boolean timeBlinkOn = false;
    /**
     * serviceBound is set by audioConnection on connect. serviceStarted is set as soon as the bind
     * is requested, so a second onStart does not bind again before the callback arrives.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean serviceStarted = false;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause; onDestroy and
     * onUserLeaveHint skip stopping playback while it is true.
     */
    private boolean configChanging;
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is played once, by
     * whichever runs first once both service and playlist exist: service connect or updateAdapter.
     */
    private int autoPlayTrack = -1;


    @Override
    protected String getActivityTypeForAnalytics() { return "Soundboard"; }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio366375_activity_title); }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // Force Share to display on toolbar
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }

        } else {
            menu.removeItem(R.id.share);
        }

        // A spinner requested before the menu existed (refreshAnimating) is started here, once the
        // item is available.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                int menuId;
                Playlist.RepeatMode playbackRepeat = getRepeatMode();
                switch (playbackRepeat) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = subMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share: {
                String text = "";

                // Get text to display based on current content
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitleText = audioService.getTrackTitle();
                    if ((trackTitleText != null) && (trackTitleText.length() > 0) && !trackTitleText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitleText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.hasUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.url;
                    }

                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = describeItem(currentItem);
                }

                // Falls back to the activity's display name when nothing else produced text.
                if (text.length() == 0) {
                    // Default to listening to activity name
                    text = getString(R.string.listening_to, ActivityNames.getName(this, activityIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
            }
            break;

            case R.id.refresh:
                // Saves the scroll position first, because the expanded playlist replaces the
                // adapter data and updateAdapter restores the saved row.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                // Stopping goes through a service intent with the service's own stop action, not a
                // direct method call.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.goto_current_track:
                // Only shows a toast; the list is not scrolled.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.shuffle_mode_off:
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                handled = false;
                break;

            // Each repeat item applies its mode only when a playlist exists, and passes null
            // feedback so no toast is shown.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            default:
                handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    // Track selected in list
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Added only when isWifiOnlyDevice returns true, which by its code means the device
            // reports a phone radio.
            if (ringtoneAllowed && isWifiOnlyDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            // Download, cancel and delete entries appear only for downloadable items that are not
            // live streams.
            if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.sourceType.isLive()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_clear_progress);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // An id of -1 carries no row position, so the superclass handles it.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1: // ringtone
                // Sound groups 1 to 3 need write-settings access first. Without it,
                // requestSettingsPermission sends the user to system settings and onActivityResult
                // resumes the request.
                if (ringtoneAllowed && canWriteSettings()) {
                    setSoundWithPermission(1, position);

                } else if (ringtoneAllowed) {
                    requestSettingsPermission(1, position);
                }
                break;

            case 2: // notification
                if (notificationAllowed && canWriteSettings()) {
                    setSoundWithPermission(2, position);
                } else if (notificationAllowed) {
                    requestSettingsPermission(2, position);
                }
                break;

            case 3: // alarm
                if (alarmAllowed && canWriteSettings()) {
                    setSoundWithPermission(3, position);
                } else if (alarmAllowed) {
                    requestSettingsPermission(3, position);
                }
                break;

            case 4: // share
                // Does nothing while shareAllowed is false. Otherwise it shares describeItem text
                // for the row, or shows a toast when the playlist or item is missing.
                if (shareAllowed) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = describeItem(audioItem);
                            if (text.length() == 0) {
                                // Default to listening to activity name
                                text = getString(R.string.listening_to, ActivityNames.getName(this, activityIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6: { // track info
                // Stores the item and opens progress dialog 3. onPrepareDialog then starts the
                // info fetch, and its result opens dialog 2.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
            }
            break;

            case 11: { // download and play
                // Downloads the file, then plays it. The play request is wrapped in a
                // PendingIntent that the cache service fires when the download completes.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.sourceType.isLive()) {
                        // A fresh request code per PendingIntent keeps them distinct. With flags
                        // 0, a matching existing PendingIntent would be returned with its old
                        // extras instead.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.evretec.robot.sounds.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.evretec.robot.sounds.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.evretec.robot.sounds.extra.PLAYER_TYPE", 1);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.evretec.robot.sounds.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.evretec.robot.sounds.extra.PLAYLIST_MANAGER_PREFIX", Audio366375_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.evretec.robot.sounds.extra.TITLE", title);
                        }
                        // Gives the play service a way to reload this activity's saved playlist
                        // file before playing the track at the given index.
                        Intent loadIntent = Audio366375_PlaylistManager.createLoadIntent(this, "Audio366375_playlist.json");
                        playIntent.putExtra("com.evretec.robot.sounds.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlayIntent != null) {
                            // Uses the bound cache service when available, otherwise starts it
                            // with an equivalent DOWNLOAD intent carrying the same autoplay
                            // PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true, pendingPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.evretec.robot.sounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.evretec.robot.sounds.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.evretec.robot.sounds.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.evretec.robot.sounds.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            // A null PendingIntent means the play request could not be built, so
                            // the user is told the audio service could not start.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            case 12: { // download without playing
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.sourceType.isLive()) {
                        // Same split as download-and-play: a DOWNLOAD intent with AUTOPLAY false
                        // when unbound, otherwise downloadIfMissing on the bound service.
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.evretec.robot.sounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.evretec.robot.sounds.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.evretec.robot.sounds.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.downloadIfMissing(audioItem.url);
                        }
                    }
                }
            }
            break;

            case 13: { // cancel download
                // Needs the bound cache service to read the item's state. Only QUEUED or
                // DOWNLOADING items get a CANCEL intent, sent to FileDownloader with the url, the
                // current time and the active cache file name.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        AudioCacheService service = cacheService;
                        String url = audioItem.url;
                        if ((service.cacheMap != null) && (url != null) && (url.length() > 0)) {
                            CacheItem.CacheState state = service.cacheMap.getState(url);
                            if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                                Intent cancelIntent = new Intent("com.evretec.robot.sounds.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.evretec.robot.sounds.extra.FROM_URI", url);
                                cancelIntent.putExtra("com.evretec.robot.sounds.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.evretec.robot.sounds.extra.AUDIO_CACHE_FILENAME", service.currentFileName);
                                service.startService(cancelIntent);
                            }
                        }
                    }
                }
            }
            break;

            // Groups 14 and 15 both play the row, the same way a row tap does.
            case 14:
            case 15: {
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

            case 16: { // pause
                // Acts only when the service holds this playlist and the row is playable. It sets
                // playback mode 1 and turns off auto-start before sending the pause action, so the
                // service does not resume by itself.
                if ((audioService != null) && (playlist != null)) {
                    boolean matched = (playlist.matches(audioService.getPlaylist()) && playlist.canPlayIndex(position));
                    if (matched) {
                        audioService.playbackMode = 1;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
            }
            break;

            case 17: { // stop
                if ((audioService != null) && (playlist != null)) {
                    // Same guard and settings as pause, but sends the service's stop action.
                    boolean matched = (playlist.matches(audioService.getPlaylist()) && playlist.canPlayIndex(position));
                    if (matched) {
                        audioService.playbackMode = 1;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
            }
            break;

            case 18: { // clear progress
                // Resets saved playback progress for the row. If the service is playing this
                // playlist, it resets playback there too; otherwise it only zeroes the cached
                // progress. The list is then redrawn.
                boolean changed = false;

                if ((audioService != null) && (playlist != null)) {
                    boolean matched = (playlist.matches(audioService.getPlaylist()) && playlist.canPlayIndex(position));
                    if (matched) {
                        // Update back-end
                        audioService.playbackMode = 1;
                        audioService.setAutoStart(false);
                        audioService.resetPlayback();

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(position), 0);
                        }

                        changed = true;

                    } else if (cacheService != null) {
                        // Update front-end
                        cacheService.setProgress(playlist.getUrl(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            case 19: { // delete
                // Removes the cached file for the row, directly through the bound service or
                // through a DELETE intent when unbound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.evretec.robot.sounds.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.evretec.robot.sounds.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCached(audioItem.url);
                        }
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Other request codes
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the system write-settings screen. If access is now granted,
        // the stored request is retried through setSoundWithPermission, which may still ask for
        // storage permission; otherwise the pending request is dropped.
        switch (requestCode) {
            case 50: // write settings
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingPosition != -1)) {
                        setSoundWithPermission(pendingRequestCode, pendingPosition);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
                break;

            default:
                // Other request codes
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio366375_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Finds this activity's position in activity_000_classes by its full class name. Example:
        // package "com.evretec.robot.sounds" plus the entry "Audio366375" gives
        // "com.evretec.robot.sounds.Audio366375". The index stays -1 when no entry matches.
        if (activityIndex == -1) {
            String[] activityClassNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String matchName = getPackageName() + ".";

            activityIndex = -1;
            for (int i = 0, n = activityClassNames.length; i < n; i++) {
                if (className.equals(matchName + activityClassNames[i])) {
                    activityIndex = i;
                    break;
                }
            }
        }

        // A restored pendingItem also forces the playlist load to ignore the saved copy's age.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                // A pending item forces the cached playlist to be kept
                showingTrackInfo = true;
            }

            // Restore values
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            // Restoring these flags lets the refresh item and spinner come back after recreation.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // A missing intent or extra leaves autoPlayTrack at -1, so nothing autoplays.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false; // handled by autoPlayTrack

        // If the manager is already loading, no second request is sent. The result still arrives
        // through PlaylistManagerReceiver once onStart registers it.
        if (!Audio366375_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                refreshNeeded = true;

                // Override max age if showing track info
                long maxAge = (showingTrackInfo || trackInfoShowing) ? 0L : AlarmManager.INTERVAL_DAY;

                // One day. With track info open or pending, the maximum age is 0 instead.
                loadPlaylist(maxAge);

            } else {
                // Expand static resources to generate the playlist
                Playlist.Expander expander = new Playlist.Expander(this);
                expander.id = "Audio366375/playlist_0";
                expander.state = Playlist.Expander.State.RESOURCES;

                Resources res = getResources();
                expander.setTracks(
                        res.getStringArray(R.array.Audio366375_track_files),
                        res.getStringArray(R.array.Audio366375_track_titles),
                        res.getStringArray(R.array.Audio366375_track_descriptions),
                        res.getStringArray(R.array.Audio366375_track_types));

                expander.origin = Playlist.Origin.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();

                playlist = expander.build();
                updateAdapter();
            }
        } else {
            // With no saved state, the expandable flags are recomputed here; after recreation the
            // restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                refreshNeeded = playlistExpandable;
            }

            // Restarts the spinner when an expansion is already running.
            if (Audio366375_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdBanner.load(this, adLayout);

        // Remembered so onPause can tell a rotation apart from leaving the screen.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int initialRotation = -1;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: // track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;

            case 3: { // getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and removes the dialog,
                // so the next request creates a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (trackInfoShowing && (trackInfoView != null)) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title string instead.
                    titleText.setText(((trackTitle != null) && (trackTitle.length() > 0)) ? trackTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream and description each show or hide their heading,
                // divider and text together based on whether the value is non-empty.
                if ((trackArtist != null) && (trackArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if ((trackYear != null) && (trackYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if ((trackDescription != null) && (trackDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live items fetch stream info only when isNewErrorHtml is true for their url.
                // Otherwise they show the dialog at once with empty stream info.
                if (item.sourceType.isLive()) {
                    if (isNewErrorHtml(item.url)) {
                        pendingItem = item;
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }
                        });
                        pendingTask = task;
                        task.execute(item.url);
                        return;
                    }

                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                pendingItem = item;
                // On completion, the listener clears the pending state and posts to the UI thread.
                // An empty title falls back to the item's title, and the stream section is
                // cleared.
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(final String title, final String album, final String artist, final String year) {
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                                    trackAlbum = album;
                                    trackArtist = artist;
                                    trackYear = year;
                                    trackShoutcast = "";
                                    trackDescription = item.description;
                                    trackInfoScrollY = 0;
                                    trackInfoShowing = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };

                // Asset tracks are read from the app's assets through a file descriptor, inside
                // the playlist folder when one is set.
                if (item.isAsset()) {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                    pendingTask = task;
                    try {
                        String url = item.url;
                        String folder = playlist.folder;
                        // Example: folder "sounds" and url "bell.mp3" give "sounds/bell.mp3". A
                        // null or empty folder uses the url alone.
                        String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + url : url;
                        task.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Show the basic item info
                                    removeDialog(3);
                                    fillShoutcastInfo(item, null);
                                    trackInfoScrollY = 0;
                                    trackInfoShowing = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }

                // Any other item has its tags read from its url.
                UrlTrackInfoTask task = new UrlTrackInfoTask(listener);
                pendingTask = task;
                task.execute(item.url);
                return;
            }

            // Nothing to fetch, for example after recreation without a saved item, so the progress
            // dialog is removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the banner again once the delayed ad load fires.
        super.onDelayedAdLoad();
        AdBanner.load(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. An expanded playlist is expanded
        // again, and a saved one is loaded with a maximum age of one day.
        if (playlistExpandable) {
            AdBanner.reset();
            PlaylistStatus status = Audio366375_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(AlarmManager.INTERVAL_DAY);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;

            // Binding with auto-create starts the soundboard service if needed; audioConnection
            // receives it.
            Intent serviceIntent = new Intent("com.evretec.robot.sounds.soundboard.action.START", null, this, SoundboardService.class);
            serviceIntent.putExtra("com.evretec.robot.sounds.extra.PLAYER_TYPE", 1);
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.evretec.robot.sounds.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Playback broadcasts: state, now-playing text, position, track change and errors.
            IntentFilter filter = new IntentFilter("com.evretec.robot.sounds.broadcast.STATE_CHANGED");
            filter.addAction("com.evretec.robot.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evretec.robot.sounds.broadcast.POSITION_CHANGED");
            filter.addAction("com.evretec.robot.sounds.broadcast.TRACK_CHANGED");
            filter.addAction("com.evretec.robot.sounds.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Results from the ringtone service.
            IntentFilter filter = new IntentFilter("com.evretec.robot.sounds.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evretec.robot.sounds.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Playlist manager results. Loaded and expanded replace the playlist, not-loaded
            // triggers an expansion, and errors stop the spinner.
            IntentFilter filter = new IntentFilter("com.evretec.robot.sounds.Audio366375.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evretec.robot.sounds.Audio366375.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evretec.robot.sounds.Audio366375.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evretec.robot.sounds.Audio366375.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evretec.robot.sounds.Audio366375.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            boolean saving = Audio366375_PlaylistManager.isSaving(this);
            if (!saving) {
                savePlaylist();
            }
        }

        // Cancelling stops the loop at its next isCancelled check, and onPostExecute does not
        // refresh the list.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            // Clearing serviceStarted as well lets the next onStart bind again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onPause() {
        // Playback stops when the screen pauses with the same rotation it started with. A changed
        // rotation is taken as a configuration change, and playback continues. The scroll position
        // is saved every time.
        super.onPause();

        if (audioService != null) {
            if (audioService.isPlaying()) {
                Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
                if (display != null) {
                    int rotation = display.getRotation();
                    if (initialRotation == rotation) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
            }
        }

        saveListPosition();

        // Cleared after the check above. On a rotation, onRetainCustomNonConfigurationInstance
        // sets it again before onDestroy.
        configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Do nothing
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Do nothing
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is read from the view only while the dialog is open; otherwise the key
        // is not written and restores as 0.
        if (trackInfoShowing && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onDestroy() {
        if ((audioService != null) && !configChanging && audioService.isPlaying()) {
            // Stop playing when the activity closes
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
        }

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        if ((audioService != null) && !configChanging && audioService.isPlaying()) {
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            // Hands the playlist to the service before playing, so the index refers to the list
            // shown here.
            if (audioService != null) {
                // Make sure playlist gets assigned to service
                audioService.setPlaylist(playlist);
                audioService.playbackMode = 1;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays the playlist's current index; with no playlist, index 0 is sent.
                int currentIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.evretec.robot.sounds.extra.TRACK_INDEX", currentIndex);
                playIntent.putExtra("com.evretec.robot.sounds.extra.PLAYER_TYPE", 1);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }

        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(previousIntent);

            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // With no playlist to step through, the user gets a toast.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);

            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            String feedbackText;
            Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
            if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                feedbackText = getString(R.string.audio_shuffle_is_on);
            } else {
                feedbackText = getString(R.string.audio_shuffle_is_off);
            }

        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for
            // the new mode.
            Playlist.RepeatMode newRepeatMode;
            String feedbackText;
            Playlist.RepeatMode currentRepeatMode = getRepeatMode();

            switch (currentRepeatMode) {
                case OFF:
                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    feedbackText = getString(R.string.repeating_current_song);
                    setRepeatMode(newRepeatMode, feedbackText);
                    break;

                case ONE_TRACK:
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    feedbackText = getString(R.string.repeating_all_songs);
                    setRepeatMode(newRepeatMode, feedbackText);
                    break;

                case ALL_TRACKS:
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    feedbackText = getString(R.string.repeat_is_off);
                    setRepeatMode(newRepeatMode, feedbackText);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * When the Refresh item is not built yet, only the request is recorded, and
     * onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;

        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Collapses the action view if present and always clears the pending request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshAnimating = false;
    }

    // Builds the "listening to" text for an item
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }

                // The url is appended only when the item reports one, with a space only when the
                // title part is non-empty.
                text = item.hasUrl() ? ((title.length() > 0) ? title + " " : title) + item.url : title;

            } else if ((item.url != null) && (item.url.length() > 0)) {
                text = item.url;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request, then makes sure storage permission is held. If it is held, the item is
     * set as the sound at once; if not, the request resumes in onRequestPermissionsResult with the
     * same code.
     */
    private void setSoundWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, a dialog explains first. OK asks for the
            // permission, and cancel or dismiss drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingRequestCode, which equals requestCode unless
                                        // another request replaced it while the dialog was open.
                                        ActivityCompat.requestPermissions(Audio366375.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // Codes 1, 2 and 3 map to ringtone, notification and alarm types; other codes do nothing.
        switch (requestCode) {
            case 1:
                setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Records the request and asks the user to open the system write-settings page for this
     * package. The answer returns to onActivityResult with code 50.
     */
    private void requestSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.evretec.robot.sounds"));
                                startActivityForResult(intent, 50);
                            }
                            break;

                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * The same click listener serves OK and Cancel, so each listener tells them apart by the which
     * argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Selects the row in the playlist, then asks the service to play that index with auto-start
     * off. Nothing is sent when the adapter has no item at that position or the service is not
     * connected.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playbackMode = 1;
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.evretec.robot.sounds.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Clearing titleView forces setStatusText to look the view up again.
            titleView = null;

            // Binds again with the play intent when the connection has been lost.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks run in order: mounted storage, a playlist, a valid item, and a non-live source. Each
     * failure shows a toast and stops. The item, its folder and the ringtone type are then passed
     * to SetRingtoneService.
     */
    private void setItemAsSound(int position, int type) {
        if (!isExternalStorageMounted()) {
            String typeName = getSoundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.sourceType.isLive()) {
            String typeName = getSoundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
            return;
        }

        // When isWifiOnlyDevice returns false, a ringtone request is refused with a toast;
        // notification and alarm requests go on.
        boolean wifiOnly = isWifiOnlyDevice();
        if (!wifiOnly) {
            if ((type == RingtoneManager.TYPE_RINGTONE)) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.evretec.robot.sounds.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.evretec.robot.sounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.evretec.robot.sounds.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Any type other than ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int typeNameResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(typeNameResId);
    }

    /**
     * Order of precedence: the stored preference, then the playlist's mode, then the service's
     * mode, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Supplies the shuffle mode given to new expanders and reapplied after a playlist load or
     * expansion.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * True when the service holds a playlist that matches the one shown here.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) &&
                (playlist != null) &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Before Android M, writing system settings needs no runtime grant, so this returns true.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    // True unless the device reports no phone radio
    private boolean isWifiOnlyDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        // Only a read-write mount counts; read-only storage makes setItemAsSound refuse.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Applies the mode to the service and the playlist, then stores its name in the shared
     * preference file. getRepeatMode reads it back first, so it outlives the playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedbackText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getSharedPreferences("com.evretec.robot.sounds.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a later readSavedRepeatMode sees the new value.
                editor.commit();
            }
        }

        if ((feedbackText != null) && (feedbackText.length() > 0)) {
            if (feedbackText != null) {
                if (feedbackText.length() > 0) {
                    // One toast is reused, so quick taps replace its text instead of queueing
                    // toasts.
                    if (toast == null) {
                        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                    }
                    if (toast != null) {
                        toast.setText(feedbackText);
                        toast.show();
                    }
                }
            }
        }
    }


    /**
     * Returns OFF when nothing is stored. A stored name that matches no RepeatMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getSharedPreferences("com.evretec.robot.sounds.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            String repeatModeString = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }

        return repeatMode;
    }

    private Toast toast = null;

    /**
     * Looked up lazily by the setters below and cleared in onStop.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;

    /**
     * Holds the swatch color from onToolbarSwatchReady.
     */
    private int toolbarColor;
    private int savedProgress = -536870913;
    private int savedDuration = -536870913;

    // Toggles the visibility of the current time view
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipped after each run, so successive runs alternate visible and invisible.
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    // Updates the seek bar and time while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 shows "0:00" and puts -1 into the seek bar.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Reschedules itself every second while the service is playing, and stops once
                    // playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio366375.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Registers an empty playlist with the manager as the current one, then asks the manager to
     * expand the track resource arrays into it and save the result. PLAYLIST_EXPANDED reports
     * completion, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evretec.robot.sounds.Audio366375.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio366375_PlaylistManager.class);

        Playlist.Expander expander = new Playlist.Expander(this);
        expander.id = "Audio366375/playlist_0";
        expander.origin = Playlist.Origin.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        Playlist currentPlaylist = expander.build();
        Audio366375_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        intent.putExtra("com.evretec.robot.sounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio366375_track_files);
        intent.putExtra("com.evretec.robot.sounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio366375_track_titles);
        intent.putExtra("com.evretec.robot.sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio366375_track_descriptions);
        intent.putExtra("com.evretec.robot.sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio366375_track_types);
        intent.putExtra("com.evretec.robot.sounds.PlaylistManager.extra.FILENAME", "Audio366375_playlist.json");
        intent.putExtra("com.evretec.robot.sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Always returns "soundboard_event".
     */
    private static String getEventName() { return "Soundboard".toLowerCase() + "_event"; }


    /**
     * Creates or updates the adapter, scrolls to the saved row, then handles autoplay. Autoplay
     * needs both playlist and service, and runs only when the service is idle or paused on another
     * playlist.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Return to same position
        restoreListPosition();

        // See if we need to autoplay
        if ((playlist != null) && (audioService != null)) {
            // The launch track is used once: autoPlayTrack returns to -1 even when the service was
            // busy.
            if (autoPlayTrack >= 0) {
                boolean isPlayingPlaylist = (playlist.matches(audioService.getPlaylist()));
                if (audioService.isIdle() || (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;

            } else {
                // Without a pending autoplay, the method ends here and autoPlayPending stays
                // false.
                if (!autoPlayPending) {
                    return;
                }

                boolean isPlayingPlaylist = (playlist.matches(audioService.getPlaylist()));
                if (audioService.isIdle() || (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    // Hands the new playlist to the service, keeping the playing track selected
    private void updateServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Sync properties but leave play position on same track
                Playlist.prepare();
                Playlist currentPlaylist = playlist;
                boolean metadataEquals = (currentPlaylist == servicePlaylist) || (currentPlaylist instanceof Playlist) && ObjectUtils.equal(servicePlaylist.origin, currentPlaylist.origin) && ObjectUtils.equal(servicePlaylist.id, currentPlaylist.id) && ObjectUtils.equal(servicePlaylist.createdAt, currentPlaylist.createdAt) && ObjectUtils.equal(servicePlaylist.folder, currentPlaylist.folder) && ObjectUtils.equal(servicePlaylist.shuffleMode, currentPlaylist.shuffleMode) && ObjectUtils.equal(servicePlaylist.trackType, currentPlaylist.trackType) && ObjectUtils.equal(servicePlaylist.repeatMode, currentPlaylist.repeatMode) && ObjectUtils.equal(servicePlaylist.sourceName, currentPlaylist.sourceName) && ObjectUtils.equal(servicePlaylist.items, currentPlaylist.items) && ObjectUtils.equal(servicePlaylist.className, currentPlaylist.className);
                if (!metadataEquals) {
                    // A service playlist that does not match the new one is left alone, and the
                    // new playlist is not handed over.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Update position
                    int newIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when it still points at the track being played.
                    // Otherwise the new list is searched first by item equality, then by url
                    // ignoring case. Example: a playing item with url "b.mp3" now at row 4 gives
                    // index 4.
                    if ((newIndex == -1) || !AudioItem.isSameTrack(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        newIndex = -1;
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            // Find by object
                            if (newPlaylist.items != null) {
                                for (int i = 0, n = newPlaylist.items.size(); i < n; i++) {
                                    AudioItem newItem = newPlaylist.items.get(i);
                                    if (serviceItem.equals(newItem)) {
                                        newIndex = i;
                                        break;
                                    }
                                }
                            }

                            if (newIndex == -1) {
                                // Find by url
                                String serviceUrl = serviceItem.url;
                                if ((newPlaylist.items != null) && (serviceUrl != null)) {
                                    for (int i = 0, n = newPlaylist.items.size(); i < n; i++) {
                                        AudioItem newItem = newPlaylist.items.get(i);
                                        String url = newItem.url;
                                        if (serviceUrl.equalsIgnoreCase(url)) {
                                            newIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // If no match is found the index stays -1 and the new playlist's selection is
                    // not changed.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // Copies the service's playing index, so the list marks the right row.
                newPlaylist.playingIndex = audioService.getPlaylistIndex();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playbackMode = 1;
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        // Takes the service from the binder's reference. An empty service gets this playlist
        // without starting playback, and a matching one is adopted so its stored properties are
        // kept. Pending autoplay then starts.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            if ((playlist != null) && (audioService != null)) {
                Playlist audioPlaylist = audioService.getPlaylist();

                if ((audioPlaylist == null) || (audioPlaylist.size() == 0)) {
                    // Service has no playlist, send ours but don't start playback
                    audioService.setPlaylist(playlist);
                    audioService.playbackMode = 1;
                    audioService.setAutoStart(false);

                } else if (playlist.matches(audioPlaylist)) {
                    // Update playlist so we have any persisted properties
                    playlist = audioPlaylist;
                    audioService.playbackMode = 1;
                    audioService.setAutoStart(false);

                    // Update adapter with correct playlist
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;

                } else if (autoPlayPending) {
                    // Start playing
                    playTrack(0);
                    autoPlayPending = false;
                    return;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the stale service reference is left for onDestroy to
            // clear.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Selects the shared cache file "audio_cache.dat". If another file is open, it is saved
        // and closed first. The old per-activity file is then merged in, and the cache
        // reconciliation pass starts.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // Select the shared cache file
            AudioCacheService service = cacheService;
            String cacheFileName = "audio_cache.dat";
            if (cacheFileName.length() > 0) {
                if (service.cacheMap != null) {
                    if (!cacheFileName.equals(service.currentFileName)) {
                        // With no file selected yet, the second argument to selectCache is true;
                        // when switching away from another file it is false.
                        if ((service.currentFileName == null) || (service.currentFileName.length() <= 0)) {
                            service.selectCache(cacheFileName, true);
                        } else {
                            service.saveCache(service.currentFileName);
                            service.closeCache(service.currentFileName);
                            service.selectCache(cacheFileName, false);
                        }
                    }
                } else {
                    service.selectCache(cacheFileName, false);
                }
            }

            // Merge the old per-activity cache file
            AudioCacheService oldCacheService = cacheService;
            // The merge is skipped when the old file is marked not found or is the file currently
            // in use; AudioCacheLoader merges it and deletes it.
            String oldCacheFileName = "Audio366375_cache.dat";
            if ((oldCacheFileName.length() > 0) && !AudioCacheService.isMarkedNotFound(oldCacheService, oldCacheFileName)
                    && !oldCacheFileName.equals(oldCacheService.currentFileName)) {
                Intent intent = new Intent(oldCacheService, AudioCacheLoader.class);
                intent.putExtra("com.evretec.robot.sounds.extra.FILENAME", oldCacheFileName);
                intent.putExtra("com.evretec.robot.sounds.extra.MERGE_AND_DELETE", true);
                oldCacheService.startService(intent);
            }

            // Runs after the cache file is selected, so the pass reads the right cache map.
            cacheTask = new PlaylistCacheTask();
            cacheTask.owner = Audio366375.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only flags are reset here; cacheService itself is cleared in onStop.
            cacheBound = false;
            playlistLoadTask = null;
        }
    };

    /**
     * True for a non-null url that differs from lastBadHtml.
     */
    private boolean isNewErrorHtml(String errorHtml) {
        return ((errorHtml != null) && !errorHtml.equals(lastBadHtml));
    }

    /**
     * Clears the pending fetch state at once, then on the UI thread swaps the progress dialog for
     * the info dialog filled with stream info.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillShoutcastInfo(item, info);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);
                    isNewErrorHtml(item.url);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a stream. Artist, album and year are cleared and the description
     * comes from the item. The shared empty instance is compared by reference and treated like
     * null.
     */
    private void fillShoutcastInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        if ((info != null) && (info != ShoutcastInfo.empty())) {
            String newline = System.getProperty("line.separator");
            // Example: item "Radio" with song "Song A" gives "Radio", two line breaks, then "Song
            // A"; an empty song title leaves just "Radio".
            trackTitle = (info.getSongTitle().length() > 0) ? item.title + newline + newline + info.getSongTitle() : item.title;
            // Status 0 shows offline and any other value online, followed by listener counts,
            // peak, maximum and bitrate, one per line.
            shoutcastText = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackTitle = item.title;
            shoutcastText = "";
        }

        trackShoutcast = shoutcastText;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    private boolean isCachedFileOnStorage(String fileName) {
        // Resolves the name through the cache service's path; false when the service is unbound or
        // the name is null or empty.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private static String formatTime(int millisecs) {
        return TimeFormatter.format(millisecs);
    }

    /**
     * Finds the view on first use and ignores the text if the layout has no such view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setStatusText(String text) {
        // Stores the text first, so onSaveInstanceState keeps it even when the title view is
        // missing.
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private String statusText;

    /**
     * Reacts only while the service plays this activity's playlist. State changes redraw the list,
     * position changes move the seek bar and time, and errors replace the status line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.evretec.robot.sounds.broadcast.STATE_CHANGED".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.evretec.robot.sounds.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra is in milliseconds and defaults to 0.
                    int currentMillisecs = intent.getIntExtra("com.evretec.robot.sounds.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentMillisecs);
                    setCurrentTimeText(formatTime(currentMillisecs));
                }

            } else if ("com.evretec.robot.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("com.evretec.robot.sounds.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.evretec.robot.sounds.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.evretec.robot.sounds.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evretec.robot.sounds.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.evretec.robot.sounds.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handles playlist manager results; the action names carry this activity's prefix.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evretec.robot.sounds.Audio366375.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out against the old playlist before it is replaced: true when the service
                // has no playlist or one matching the shown list.
                boolean playMatched = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().matches(playlist));

                // Read before replacing playlist, because getRepeatMode falls back to the current
                // playlist; the stored modes then override those in the loaded file.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio366375_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // Update from class member
                    playlist = currentPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    updateServicePlaylist(playlist);

                    updateAdapter();

                    // The loaded playlist is saved again so resource tracks added while loading
                    // are kept.
                    savePlaylist(); // in case we added resources

                    if (playMatched) {
                        // Override any saved playback & shuffle settings
                        audioService.setPlaylist(playlist);
                        audioService.playbackMode = 1;
                    }
                }

            } else if ("com.evretec.robot.sounds.Audio366375.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the resources are expanded instead.
                expandPlaylist();

            } else if ("com.evretec.robot.sounds.Audio366375.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playMatched = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio366375_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // Update from class member
                    playlist = currentPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // Same steps as the loaded case, except no save is sent here because the
                    // expand request already asked the manager to save.
                    updateServicePlaylist(playlist);

                    updateAdapter();

                    if (playMatched) {
                        audioService.setPlaylist(playlist);
                        audioService.playbackMode = 1;
                    }
                }

                stopRefreshAnimation();

            } else if ("com.evretec.robot.sounds.Audio366375.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {


            } else if ("com.evretec.robot.sounds.Audio366375.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.evretec.robot.sounds.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the status names no PlaylistStatus constant. Only
                    // ERROR_EXPANDING is handled, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    private void restoreListPosition() {
        // Reads the row index from this activity's own preferences and defaults to 0.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int firstVisibleItemIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItemIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, so 0 is stored instead.
            int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemIndex == -1) {
                firstVisibleItemIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemIndex);
                    editor.commit();
                }
            }
        }
    }


    /**
     * Asks the manager to load the saved file. maxAge is passed in milliseconds and limits how old
     * the saved copy may be.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.evretec.robot.sounds.Audio366375.PlaylistManager.action.LOAD", null, this, Audio366375_PlaylistManager.class);
        intent.putExtra("com.evretec.robot.sounds.PlaylistManager.extra.FILENAME", "Audio366375_playlist.json");
        intent.putExtra("com.evretec.robot.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The manager is given the playlist before the SAVE intent is sent, since the intent itself
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evretec.robot.sounds.Audio366375.PlaylistManager.action.SAVE", null, this, Audio366375_PlaylistManager.class);
        intent.putExtra("com.evretec.robot.sounds.PlaylistManager.extra.FILENAME", "Audio366375_playlist.json");
        Audio366375_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reconciles each playlist item's cache state with files on storage and with what the service
     * is playing. It returns whether anything changed so onPostExecute can redraw the list.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio366375 owner;

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = owner.playlist;
            if ((playlist != null) && (owner.cacheService != null)) {
                boolean changed = false;

                // Note if storage is writeable or read-only
                String storageState = Environment.getExternalStorageState();
                // A read-only mount still counts, since the pass only checks whether files exist.
                boolean storageMounted = (Environment.MEDIA_MOUNTED.equals(storageState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState));

                // Note if media downloads are allowed on the current network
                boolean isDownloadAllowed = NetworkUtils.isDownloadAllowed();

                if (owner.audioService != null) {
                    // Note whether the service is playing this playlist
                    boolean isPlaying = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem playingItem = isPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    for (int i = 0, n = owner.playlist.size(); i < n; i++) {
                        if (isCancelled()) {
                            // Cancelled by user
                            break;
                        }

                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;

                            // Urls are normalized and compared ignoring case; example "A.mp3" and
                            // "a.mp3" match.
                            boolean isPlayingUrl = (playingItem != null) && (audioItem.url != null) && (playingItem.url != null) && (AudioItem.normalizeUrl(audioItem.url).equalsIgnoreCase(AudioItem.normalizeUrl(playingItem.url)));

                            if (owner.cacheService.isDownloaded(url)) {
                                CacheItem item = owner.cacheService.getItem(url);
                                // A pinned entry whose file is gone is unpinned. A downloaded,
                                // unpinned entry is pinned when its file exists, and otherwise
                                // reset to NONE.
                                if (item.pinned) {
                                    // Check if file exists
                                    boolean isFileOnSdCard = storageMounted && owner.isCachedFileOnStorage(item.fileName);
                                    if (!isFileOnSdCard) {
                                        // Unpin and set state
                                        owner.cacheService.setPinned(url, false);
                                        changed = true;
                                    }

                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isFileOnSdCard = storageMounted && owner.isCachedFileOnStorage(item.fileName);
                                    if (isFileOnSdCard) {
                                        // Pin and set state
                                        owner.cacheService.setPinned(url, true);
                                    } else {
                                        owner.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = item.state;
                                // Queued downloads restart only when downloads are allowed on the
                                // current network.
                                if (isDownloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                    // If the download was queued, start it again
                                    if (audioItem.isDownloadable() && !audioItem.sourceType.isLive()) {
                                        owner.cacheService.downloadIfMissing(audioItem.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    boolean matchedAndPlaying = (isPlaying && isPlayingUrl);
                                    if (!matchedAndPlaying) {
                                        // Mark there was an interruption
                                        owner.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The playing track is marked STREAMING or PLAYING, or PAUSED when
                            // paused. The state is set on every pass, even when the file is not
                            // downloaded.
                            if (isPlaying && isPlayingUrl) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        // Show as streaming
                                        owner.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        // Show as playing
                                        owner.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    // Show as paused
                                    owner.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else {
                    // Playing not considered
                    for (int i = 0, n = owner.playlist.size(); i < n; i++) {
                        if (isCancelled()) {
                            // Cancelled by user
                            break;
                        }

                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;

                            if (owner.cacheService.isDownloaded(url)) {
                                CacheItem item = owner.cacheService.getItem(url);
                                if (item.pinned) {
                                    // Check if file exists
                                    boolean isFileOnSdCard = storageMounted && owner.isCachedFileOnStorage(item.fileName);
                                    if (!isFileOnSdCard) {
                                        // Unpin and set state
                                        owner.cacheService.setPinned(url, false);
                                        changed = true;
                                    }

                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isFileOnSdCard = storageMounted && owner.isCachedFileOnStorage(item.fileName);
                                    if (isFileOnSdCard) {
                                        // Pin and set state
                                        owner.cacheService.setPinned(url, true);
                                    } else {
                                        owner.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }

                return changed;

            } else if (owner.playlist != null) {
                // Have playlist but no cache service
            }

            // Without a playlist or a bound cache service, nothing is checked and no redraw is
            // asked for.
            return false;
        }

        @Override
        protected void onPostExecute(Object resultObject) {
            Boolean changed = (Boolean) resultObject;

            if (!isCancelled() && changed) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
