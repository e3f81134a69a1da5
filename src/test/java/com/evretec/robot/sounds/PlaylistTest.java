/*
 * Checks how Audio366375_PlaylistManager loads, expands, saves and reports the sound board's
 * playlist, using an activity variant whose configuration makes the playlist expandable. Every
 * local broadcast the manager sends is recorded in order, as its name or as name:status, so a test
 * can compare a whole sequence as one string. startScreen builds the activity and lets the Host
 * deliver what it started. Later steps read the saved file, the status the manager keeps and what
 * AudioService plays. Subclasses of the manager and the activity inject a cancel or a forced
 * setting at a chosen point.
 */
package com.evretec.robot.sounds;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Prefix shared by the manager's actions and broadcasts; the receiver strips it, plus
     * broadcast., to get the short name.
     */
    private static final String PM = "com.evretec.robot.sounds.Audio366375.PlaylistManager.";

    /**
     * The sound board with the app's configuration switched to an expandable playlist.
     */
    public static class ExpandableSoundboard extends Audio366375 {
        private Resources resources;

        @Override
        public Resources getResources() {
            // Built once and cached, so every call returns the same wrapper.
            if (resources == null) {
                Resources base = super.getResources();
                // Answers true for playlist_expandable and defers every other boolean to the base
                // resources.
                resources = new Resources(base.getClassLoader()) {
                    @Override
                    public boolean getBoolean(int id) {
                        return (id == R.bool.playlist_expandable) || super.getBoolean(id);
                    }
                };
                // Sharing the base implementation keeps every other lookup the same as in the
                // unmodified activity.
                resources.setImpl(base.getImpl());
            }
            return resources;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private Host host;

    @Before
    public void setUp() {
        // Host must come first: it resets the LocalBroadcastManager singleton, so a receiver
        // registered earlier would sit on a discarded instance and hear nothing.
        host = new Host();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PM + "broadcast." + name);
        }
        // Adding the default category lets broadcasts that carry it still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For example, an ERROR broadcast with status ERROR_EXPANDING is recorded as
                // ERROR:ERROR_EXPANDING; one without a status keeps only its name.
                String name = intent.getAction().substring((PM + "broadcast.").length());
                String status = intent.getStringExtra("com.evretec.robot.sounds.PlaylistManager.extra.STATUS");
                broadcasts.add((status != null) ? name + ":" + status : name);
            }
        }, filter);
    }

    private ActivityController<ExpandableSoundboard> startScreen() {
        // setup() takes the activity to resumed; host.run then delivers what it started, so
        // broadcasts and the saved file are in place on return.
        ActivityController<ExpandableSoundboard> controller = Robolectric.buildActivity(ExpandableSoundboard.class).setup();
        host.run();
        return controller;
    }

    private int rows(Audio366375 activity) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    private PlaylistStatus status() {
        return Audio366375_PlaylistManager.getStatus(app);
    }

    private Intent managerIntent(String action) {
        return new Intent(PM + "action." + action, null, app, Audio366375_PlaylistManager.class);
    }

    @Test
    public void firstStartExpandsAndSavesTheNextLoadsTheSavedCopy() throws Exception {
        ActivityController<ExpandableSoundboard> first = startScreen();

        // The first start finds no saved file, so it expands the playlist and saves it; the four
        // rows come from that expansion.
        assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
        assertEquals(4, rows(first.get()));
        // The saved copy is JSON in app-private storage, and items index 2 is the third row.
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath("Audio366375_playlist.json").toPath()), StandardCharsets.UTF_8));
        assertEquals("Audio366375/playlist_0", saved.getString("id"));
        assertEquals("Zap", saved.getJSONArray("items").getJSONObject(2).getString("title"));

        // Destroying the first screen and delivering what that starts leaves only the saved file
        // for the second start to read.
        first.pause().stop().destroy();
        host.run();
        broadcasts.clear();
        ExpandableSoundboard second = startScreen().get();
        assertEquals("PLAYLIST_LOADED", broadcasts.get(0));
        assertFalse(broadcasts.contains("PLAYLIST_EXPANDED"));
        assertEquals(4, rows(second));
    }

    @Test
    public void aSavedCopyOlderThanTheMaximumAgeIsStaleAndExpandedAgain() throws Exception {
        // One full start and stop writes the saved copy that is then aged.
        startScreen().pause().stop().destroy();
        host.run();
        File file = app.getFileStreamPath("Audio366375_playlist.json");
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Moves the timestamp back 2 × 86,400,000 ms, that is 48 hours, so the next load reports
        // STALE and expands again.
        saved.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(saved.toString().getBytes(StandardCharsets.UTF_8));
        }
        broadcasts.clear();

        startScreen();
        assertEquals("[PLAYLIST_NOT_LOADED:STALE, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
    }

    @Test
    public void refreshFromTheMenuExpandsAgainWhileItsActionViewRuns() {
        ExpandableSoundboard activity = startScreen().get();
        Menu menu = shadowOf(activity).getOptionsMenu();
        MenuItem refresh = menu.findItem(R.id.refresh);
        broadcasts.clear();

        // While the refresh is pending, its action view stays expanded; it collapses once the
        // manager reports the save.
        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(4, rows(activity));
    }

    @Test
    public void anExpandWithoutACurrentPlaylistFailsAndStopsTheRefresh() {
        ExpandableSoundboard activity = startScreen().get();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // Clears the current playlist after the refresh was requested but before the Host delivers
        // it, so the expansion has no playlist to work on.
        Audio366375_PlaylistManager.setCurrentPlaylist(null);
        broadcasts.clear();

        host.run();
        assertEquals("[ERROR:ERROR_EXPANDING]", broadcasts.toString());
        assertFalse(refresh.isActionViewExpanded());
    }

    /**
     * A playlist manager that is sent CANCEL while it reads the playlist file.
     */
    public static class CancelledWhileLoading extends Audio366375_PlaylistManager {
        /**
         * openFileInput is reached while LOAD reads the file; sending itself CANCEL with start id
         * 2 at that moment makes the cancel arrive midway.
         */
        @Override
        public java.io.FileInputStream openFileInput(String name) throws java.io.FileNotFoundException {
            onStartCommand(new Intent(PM + "action.CANCEL"), 0, 2);
            return super.openFileInput(name);
        }
    }

    @Test
    public void aLoadCancelledMidwayAndASaveWithoutAFileNameEndInTheirStatus() {
        startScreen().pause().stop().destroy();
        host.run();
        broadcasts.clear();

        // Delivered directly because the intent names the subclass, and Host.deliver loads
        // whatever class the component names.
        host.deliver(new Intent(PM + "action.LOAD", null, app, CancelledWhileLoading.class)
                .putExtra("com.evretec.robot.sounds.PlaylistManager.extra.FILENAME", "Audio366375_playlist.json"));
        // Local broadcasts are dispatched on the main looper, so it is idled before the recorded
        // list is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertEquals("[ERROR:CANCELLED_LOADING]", broadcasts.toString());

        broadcasts.clear();
        // This SAVE intent carries no filename extra, and the manager is expected to end in
        // ERROR_SAVING.
        host.deliver(managerIntent("SAVE"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertEquals("[ERROR:ERROR_SAVING]", broadcasts.toString());
    }

    /**
     * A PLAY request for track 2 of the saved playlist's id, carrying a pending intent for the
     * manager's LOAD of the saved file, so the service can obtain a playlist it does not hold.
     */
    private Intent playZap() {
        return new Intent("com.evretec.robot.sounds.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.evretec.robot.sounds.extra.TRACK_INDEX", 2)
                .putExtra("com.evretec.robot.sounds.extra.PLAYLIST_ID", "Audio366375/playlist_0")
                .putExtra("com.evretec.robot.sounds.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Audio366375_PlaylistManager.createLoadIntent(app, "Audio366375_playlist.json"), 0));
    }

    @Test
    public void aServiceAskedToPlayAPlaylistItDoesNotHoldLoadsItThenPlays() {
        startScreen().pause().stop().destroy();
        host.run();

        // The screen is gone before the request, so the PLAY and the load it needs are all handled
        // within host.run.
        app.startService(playZap());
        host.run();

        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Zap", service.getCurrentItem().title);
    }

    @Test
    public void aServiceWaitingForAPlaylistWithNoSavedCopyPlaysItsExpansion() {
        startScreen();
        // Deleting the saved copy makes the load find nothing, so the playlist played must come
        // from an expansion.
        assertTrue(app.getFileStreamPath("Audio366375_playlist.json").delete());

        app.startService(playZap());
        host.run();

        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Zap", service.getCurrentItem().title);
    }
}
