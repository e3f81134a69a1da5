/*
 * Wraps a Google Mobile Ads interstitial for one ad unit behind the InterstitialHelperBase
 * contract. loadAd builds a request, creates a fresh InterstitialAd and attaches a listener.
 * showAd displays the ad only once it has loaded, first asking AudioService to pause playback and
 * setting the base class's shared static pause state. When the ad closes, the listener drops the
 * ad, resumes any paused audio item and calls onAdDismissed. A failed load drops the ad and calls
 * onAdLoadFailed.
 */
package com.evretec.robot.sounds;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AdMobInterstitial extends InterstitialHelperBase {
    /**
     * Null until loadAd creates it, and reset to null on load failure, on close or by releaseAd,
     * so each ad object is shown at most once.
     */
    InterstitialAd interstitialAd;
    String adUnitId;

    public AdMobInterstitial(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * A null builder or an empty list returns the builder unchanged; otherwise every id is added
     * in list order.
     */
    private static AdRequest.Builder addTestDevices(AdRequest.Builder builder, List<String> deviceIds) {
        if (builder != null && !deviceIds.isEmpty()) {
            for (int i = 0; i < deviceIds.size(); i++) {
                builder.addTestDevice(deviceIds.get(i));
            }
        }
        return builder;
    }

    @Override
    public final String getNetworkName() {
        return "admob";
    }

    @Override
    protected final boolean showAd(Activity activity) {
        if (!isAdEnabled()) {
            return false;
        }

        // A null or still-loading ad returns false, so the caller sees that nothing was shown.
        if (this.interstitialAd != null && this.interstitialAd.isLoaded()) {
            // Pause any playing audio while the interstitial is on screen
            InterstitialHelperBase.broadcastManager = LocalBroadcastManager.getInstance(activity);
            InterstitialHelperBase.currentContext = activity;
            InterstitialHelperBase.registerPauseReceiver();
            InterstitialHelperBase.pausingAudio = true;
            // startService returns null when no matching service is found, so audioServiceExists
            // records whether the pause request could be delivered.
            InterstitialHelperBase.audioServiceExists = activity.startService(new Intent("com.evretec.robot.sounds.audio.action.PAUSE_IF_PLAYING",
                    null, activity, AudioService.class)) != null;
            // With no service, no PAUSED broadcast will arrive, so the shared pause state is
            // rolled back before showing; onAdClosed then skips the resume step because
            // audioServiceExists is false.
            if (!InterstitialHelperBase.audioServiceExists) {
                Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");
                InterstitialHelperBase.currentContext = null;
                InterstitialHelperBase.pausingAudio = false;
                InterstitialHelperBase.unregisterPauseReceiver();
            }
            this.interstitialAd.show();
            return true;
        }

        return false;
    }

    @Override
    protected final boolean loadAd(Activity activity) {
        // These cases return true without sending a request; in particular, a load already in
        // flight is not duplicated.
        if (activity == null ||
                !isAdEnabled() ||
                this.interstitialAd != null && this.interstitialAd.isLoading()) {
            return true;
        }

        // The cast requires the application object to be an AndromoApplication; any other type
        // throws ClassCastException here.
        boolean personalizedAdsAllowed = ((AndromoApplication) activity.getApplicationContext()).personalizedAdsAllowed;
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

        adRequestBuilder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        adRequestBuilder = addTestDevices(adRequestBuilder, Arrays.asList("C3A07D917FB812C0D983BB0E8D5D9AF5", "54ECB63777CA3A9837821C6F65597541", "39AC1E0681DF6192A1296E1C7D59C841", "EE6ADD045A3DB3B101625D6445959A80", "62D023E4E59CB4BA182D1FE9D285D0E5", "227AC149C3E11155016989EEA03C7765", "40D0E80D3564CD8BAB1502DD480FCC84", "E478379C828DDE4B9ED70FA2DF3EA108", "C51A0605F37ACDBBE2B50644DF698F1B"));
        if (!"".isEmpty()) {
            adRequestBuilder = addTestDevices(adRequestBuilder, "".isEmpty() ? new ArrayList<String>() : Arrays.asList("".split("\\s*,\\s*")));
        }
        // Without consent, the AdMob adapter extra npa=1 asks for non-personalized ads.
        if (!personalizedAdsAllowed) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        AdRequest adRequest = adRequestBuilder.build();

        // A new ad object is built for each load on the application context, not on the activity.
        this.interstitialAd = new InterstitialAd(activity.getApplicationContext());
        this.interstitialAd.setAdUnitId(this.adUnitId);
        this.interstitialAd.setAdListener(new AdListener() {
            public final void onAdLoaded() {
            }

            public final void onAdFailedToLoad(int errorCode) {
                // Clearing the ad makes isAdLoaded false and lets the next loadAd build a fresh
                // one.
                AdMobInterstitial.this.interstitialAd = null;
                onAdLoadFailed();
            }

            @Override
            public final void onAdOpened() {
            }

            public final void onAdClosed() {
                AdMobInterstitial.this.interstitialAd = null;
                // Resume the audio that was paused for the interstitial
                Context context = InterstitialHelperBase.currentContext;
                // Resume runs only if showAd recorded a context and found the service.
                if (context != null && InterstitialHelperBase.audioServiceExists) {
                    InterstitialHelperBase.unregisterPauseReceiver();
                    // A recorded paused item is replayed through PLAY_IF_PAUSED and then cleared;
                    // if no item was recorded, only the pausing flag is reset.
                    if (InterstitialHelperBase.pausedAudioItem != null) {
                        Intent intent = new Intent("com.evretec.robot.sounds.audio.action.PLAY_IF_PAUSED", null, context,
                                AudioService.class);
                        intent.putExtra("com.evretec.robot.sounds.extra.AUDIO_ITEM", InterstitialHelperBase.pausedAudioItem);
                        context.startService(intent);
                        InterstitialHelperBase.pausedAudioItem = null;
                    } else {
                        InterstitialHelperBase.pausingAudio = false;
                    }
                }
                // The context is cleared on every close, even when no resume took place.
                InterstitialHelperBase.currentContext = null;
                AdMobInterstitial.this.onAdDismissed();
            }
        });

        this.interstitialAd.loadAd(adRequest);
        return true;
    }

    @Override
    protected final boolean isAdEnabled() {
        Boolean enabled = AdConfig.getInstance().networkEnabled.get("admob");
        // A missing entry counts as enabled, so an empty networkEnabled map yields true.
        if (enabled == null) {
            enabled = true;
        }
        return enabled.booleanValue();
    }

    @Override
    protected final int getAdType() {
        return AdType.ADMOB;
    }

    @Override
    protected final boolean isAdLoaded() {
        return this.interstitialAd != null && this.interstitialAd.isLoaded();
    }

    @Override
    protected final void releaseAd() {
        if (this.interstitialAd != null) {
            this.interstitialAd = null;
        }
    }

}
