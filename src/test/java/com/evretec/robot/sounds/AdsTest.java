/*
 * Checks, under Robolectric, how Audio366375's ads interact with audio playback and with the
 * consent and network settings. Each test starts from a fresh Host. Results are read through the
 * shared AudioService, the static state of InterstitialHelperBase and AdBanner, the banner slot's
 * children and the messages logged under the "Ads" tag.
 */
package com.evretec.robot.sounds;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    private Audio366375 startScreen() {
        Audio366375 activity = Robolectric.buildActivity(Audio366375.class).setup().get();
        host.run();
        return activity;
    }

    private void closeAd() {
        // Moves the main looper's clock forward one second, by which time the tests expect the
        // interstitial to have closed, then runs the host again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.run();
    }

    /**
     * Each message logged under the "Ads" tag counts as one ad request.
     */
    private List<String> adRequests() {
        List<String> requests = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ads")) {
            requests.add(item.msg);
        }
        return requests;
    }

    @Test
    public void theInterstitialPausesThePlayingSoundAndResumesItWhenClosed() {
        AudioService audio = host.service(AudioService.class);
        Playlist playlist = new Playlist();
        AudioItem beep = new AudioItem();
        beep.url = "beep.ogg";
        playlist.items.add(beep);
        audio.setPlaylist(playlist);
        // A play intent for the service starts the one-item playlist.
        app.startService(new Intent(audio.getPlayAction(), null, app, AudioService.class));
        host.run();
        assertTrue(audio.isPlaying());

        Audio366375 activity = startScreen();
        assertTrue("the interstitial shows and pauses the sound", audio.isPaused());
        assertEquals(beep, InterstitialHelperBase.pausedAudioItem);

        ((LinearLayout) activity.findViewById(R.id.contentAdLayout)).removeAllViews();
        // Emptying the slot and resetting AdBanner first means the single child checked below can
        // only come from a banner loaded after the close.
        AdBanner.reset();
        closeAd();
        assertTrue(audio.isPlaying());
        assertEquals(beep, audio.getCurrentItem());
        assertNull(InterstitialHelperBase.pausedAudioItem);
        assertEquals("the banner follows the closed interstitial", 1,
                ((LinearLayout) activity.findViewById(R.id.contentAdLayout)).getChildCount());
    }

    @Test
    public void withNothingPlayingNothingIsResumed() {
        startScreen();
        closeAd();
        assertTrue(host.service(AudioService.class).isIdle());
        // pausingAudio stays false when there was nothing to pause.
        assertFalse(InterstitialHelperBase.pausingAudio);
    }

    @Test
    public void requestsAreNonPersonalizedUnlessAllowed() {
        startScreen();
        for (String request : adRequests()) {
            // Without consent, every request carries npa=1.
            assertTrue(request, request.contains("npa=1"));
        }

        ShadowLog.clear();
        ((AndromoApplication) app).personalizedAdsAllowed = true;
        // The reset lets the second screen load its banner again, this time with consent.
        AdBanner.reset();
        startScreen();
        // The earlier logs were cleared, so both requests come from this screen and neither
        // mentions npa.
        assertEquals(2, adRequests().size());
        for (String request : adRequests()) {
            assertFalse(request, request.contains("npa"));
        }
    }

    @Test
    public void aDisabledNetworkLoadsNothing() {
        // Turning off the "admob" network must suppress both the requests and the banner.
        AdConfig.getInstance().networkEnabled.put("admob", false);
        Audio366375 activity = startScreen();
        closeAd();

        assertTrue(adRequests().isEmpty());
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.contentAdLayout)).getChildCount());
    }

    @Test
    public void theBannerIsAddedOnceAndAgainAfterReset() {
        Audio366375 activity = startScreen();
        LinearLayout slot = activity.findViewById(R.id.contentAdLayout);
        View banner = slot.getChildAt(0);

        // Loading into a slot that already holds a banner leaves it alone; only after a reset does
        // a new view replace it.
        AdBanner.load(activity, slot);
        assertEquals(1, slot.getChildCount());
        assertSame(banner, slot.getChildAt(0));

        AdBanner.reset();
        AdBanner.load(activity, slot);
        assertEquals(1, slot.getChildCount());
        assertNotSame(banner, slot.getChildAt(0));
    }
}
