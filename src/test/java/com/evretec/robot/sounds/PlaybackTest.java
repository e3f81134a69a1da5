/*
 * Checks playback on the sound board through the real activity and SoundboardService, with a Host
 * standing in for the system. Every helper that imitates a user action ends with host.run, so the
 * intents it starts reach the service before anything is asserted. The fixture built before each
 * test is shared by all helpers: the host, the started activity, the service instance the host
 * holds and the activity's list. Rows are addressed by position; the tests name Boop at 1, Zap at
 * 2 and Hello human at 3.
 */
package com.evretec.robot.sounds;

import android.content.Context;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Host host;
    private Audio366375 activity;
    private SoundboardService service;
    private RecyclerView list;

    @Before
    public void start() {
        host = new Host();
        activity = Robolectric.buildActivity(Audio366375.class).setup().get();
        // Delivers what the activity started during setup, so those intents are handled before the
        // service is fetched.
        host.run();
        service = host.service(SoundboardService.class);
        list = activity.findViewById(R.id.recycler);
    }

    private void tapRow(int position) {
        list.getChildAt(position).performClick();
        host.run();
        // let the list lay out its rows again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    private void complete() {
        // Plays the part of the player reaching the end of the sound; what the service does next
        // depends on the repeat mode.
        shadowOf(service.player).invokeCompletionListener();
        host.run();
    }

    @Test
    public void tappingARowPlaysThatSoundAndMarksTheRow() {
        tapRow(1);

        assertEquals("Boop", service.getCurrentItem().title);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player).getState());
        assertTrue(service.isPlaying());
        assertTrue(list.getChildAt(1).isActivated());
        assertFalse(list.getChildAt(0).isActivated());
    }

    @Test
    public void stopFromTheMenuAndFromTheButtonStopsPlayback() {
        tapRow(0);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.run();
        assertTrue(service.isIdle());

        tapRow(2);
        assertTrue(service.isPlaying());
        click(R.id.stop);
        assertTrue(service.isIdle());
        assertEquals(-1, service.getPlaylistIndex());
    }

    @Test
    public void pauseThenPlayResumesTheSameSound() {
        tapRow(3);
        click(R.id.pause);
        assertTrue(service.isPaused());

        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Hello human", service.getCurrentItem().title);
    }

    @Test
    public void repeatIndicatorCyclesIsSavedAndTicksTheSubmenu() {
        // Three clicks step ONE_TRACK, ALL_TRACKS and back to OFF; each step is checked in the
        // saved preference, the service and the options menu.
        Playlist.RepeatMode[] cycle = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        int[] ticked = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        for (int i = 0; i < cycle.length; i++) {
            click(R.id.indicator_repeat);

            assertEquals(cycle[i].name(), activity.getSharedPreferences("com.evretec.robot.sounds.SoundBoardActivity",
                    Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
            assertEquals(cycle[i], service.getRepeatMode());
            // A fresh menu is inflated each round, so the tick comes only from
            // onPrepareOptionsMenu and not from an earlier round.
            Menu menu = new MenuBuilder(activity);
            activity.getMenuInflater().inflate(R.menu.soundboard_list_options_menu, menu);
            activity.onPrepareOptionsMenu(menu);
            MenuItem item = menu.findItem(ticked[i]);
            assertTrue(cycle[i] + " ticks its item", item.isChecked());
        }
    }

    @Test
    public void completionStopsRepeatsOrGoesOnAsTheRepeatModeSays() {
        // Row 3 is the last row, which makes the wrap visible later: with ALL_TRACKS, completing
        // index 3 goes to 0 and the next completion to 1.
        tapRow(3);
        complete();
        assertTrue("OFF stops", service.isIdle());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        tapRow(3);
        complete();
        assertTrue("ONE_TRACK plays it again", service.isPlaying());
        assertEquals(3, service.getPlaylistIndex());

        // No new tap: the mode changes while row 3 is still playing, so the next completion
        // already uses it.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        complete();
        assertEquals("ALL_TRACKS wraps to the first", 0, service.getPlaylistIndex());
        complete();
        assertEquals(1, service.getPlaylistIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void nextAndPreviousOnlyMoveTheSelectionWhileTheServiceIsOnAnotherPlaylist() {
        // The service is pointed at a playlist with a different id, so the buttons are expected to
        // move only the list's selection.
        Playlist other = new Playlist();
        other.id = "another";
        service.setPlaylist(other);

        // Two presses of next land on row 1 and one press of prev brings it back to row 0, while
        // the service stays idle on the other playlist.
        click(R.id.next);
        click(R.id.next);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue(list.getChildAt(1).isSelected());
        click(R.id.prev);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue(list.getChildAt(0).isSelected());
        assertTrue(service.isIdle());
        assertEquals(other, service.getPlaylist());
    }

    @Test
    public void nextAndPreviousGoThroughTheServiceWhenItPlaysThisPlaylist() {
        tapRow(3);
        // From the last row, next wraps to index 0 and prev goes back to 3, with playback
        // continuing.
        click(R.id.next);
        assertEquals("next wraps", 0, service.getPlaylistIndex());
        click(R.id.prev);
        assertEquals(3, service.getPlaylistIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void theLongPressEntriesPlayPauseClearProgressAndStop() {
        // Each long press picks a context-menu group on row 2, Zap; the assertions after each
        // press show its effect.
        host.longPress(activity, 2, 14);
        host.run();
        assertEquals("Zap", service.getCurrentItem().title);
        // 200 ms of main-looper time is half of the 400 ms length Host gives every sound, so the
        // pause below leaves a position above zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        host.longPress(activity, 2, 16);
        host.run();
        assertTrue(service.isPaused());
        assertTrue(service.getCurrentPosition() > 0);

        host.longPress(activity, 2, 18);
        host.run();
        assertEquals(0, service.getCurrentPosition());

        host.longPress(activity, 2, 17);
        host.run();
        assertTrue(service.isIdle());
    }
}
