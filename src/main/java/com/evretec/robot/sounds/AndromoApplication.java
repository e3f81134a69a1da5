/*
 * Keeps the single Application object in a static field once the app starts, and carries the
 * ad-consent flag that the ad code reads.
 */
package com.evretec.robot.sounds;

import android.app.Application;

/**
 * The app's Application. Helpers that are called without a Context (NetworkUtils, AudioCacheMap)
 * reach the app through getInstance.
 */
public class AndromoApplication extends Application {

    private static AndromoApplication instance;

    /**
     * Whether ad requests may be personalized. Without the user's consent they may not, and
     * AdMobInterstitial then asks for non-personalized ads.
     */
    public boolean personalizedAdsAllowed;

    @Override
    public void onCreate() {
        super.onCreate();
        // Until this line runs, getInstance returns null.
        instance = this;
    }

    static AndromoApplication getInstance() {
        return instance;
    }
}
