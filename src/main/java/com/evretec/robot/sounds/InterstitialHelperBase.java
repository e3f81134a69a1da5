/*
 * Subclasses supply the network-specific load, show and state checks, and the base forwards to
 * them. On a load failure or a dismissal, it calls back the screen that asked for the load. Pause
 * tracking lives in static fields shared by every helper, so registration and the pausingAudio
 * flag apply across all networks.
 */
package com.evretec.robot.sounds;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the interstitial of one ad network. While an interstitial shows, the playing sound is
 * paused: AudioService answers PAUSE_IF_PLAYING with a PAUSED broadcast carrying the item, which is
 * kept here so that it can be resumed when the ad closes.
 */
public abstract class InterstitialHelperBase {

    /**
     * Static state shared by all subclasses; broadcastManager must be set before
     * registerPauseReceiver does anything.
     */
    static LocalBroadcastManager broadcastManager;
    static Context currentContext;
    static boolean pausingAudio;
    static boolean audioServiceExists;
    static AudioItem pausedAudioItem;
    private static BroadcastReceiver pauseReceiver;

    private AndromoActivity activity;

    static void registerPauseReceiver() {
        // Registers at most one receiver at a time; a repeat call does nothing until
        // unregisterPauseReceiver clears it.
        if ((pauseReceiver == null) && (broadcastManager != null)) {
            pauseReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // PAUSED broadcasts that arrive while pausingAudio is false are ignored and
                    // leave pausedAudioItem unchanged.
                    if (pausingAudio) {
                        pausedAudioItem = intent.getParcelableExtra("com.evretec.robot.sounds.extra.AUDIO_ITEM");
                    }
                }
            };
            IntentFilter filter = new IntentFilter("com.evretec.robot.sounds.broadcast.PAUSED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(pauseReceiver, filter);
        }
    }

    static void unregisterPauseReceiver() {
        if ((pauseReceiver != null) && (broadcastManager != null)) {
            broadcastManager.unregisterReceiver(pauseReceiver);
        }
        // Cleared even when there is no manager, so a later register builds a fresh receiver.
        pauseReceiver = null;
    }

    /**
     * Loads an interstitial for the screen, which is told through onDelayedAdLoad once the ad has
     * closed or failed to load.
     */
    public boolean load(AndromoActivity activity) {
        this.activity = activity;
        return loadAd(activity);
    }

    public boolean show(Activity activity) {
        return showAd(activity);
    }

    public boolean isLoaded() {
        return isAdLoaded();
    }

    void onAdLoadFailed() {
        onAdFinished();
    }

    void onAdDismissed() {
        onAdFinished();
    }

    private void onAdFinished() {
        if (activity != null) {
            // The activity is cleared after the callback, so a screen is told once per load even
            // if both a failure and a dismissal are reported.
            activity.onDelayedAdLoad();
            activity = null;
        }
    }

    public abstract String getNetworkName();

    protected abstract boolean showAd(Activity activity);

    protected abstract boolean loadAd(Activity activity);

    protected abstract boolean isAdEnabled();

    protected abstract int getAdType();

    protected abstract boolean isAdLoaded();

    protected abstract void releaseAd();
}
