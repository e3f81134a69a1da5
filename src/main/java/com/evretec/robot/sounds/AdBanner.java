/*
 * Puts one AdMob banner into a screen's ad container and records the container, so later calls
 * leave it alone until reset clears the record. The request is marked non-personalized when the
 * app has no consent for personalized ads.
 */
package com.evretec.robot.sounds;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The AdMob banner of a screen's ad slot. It is loaded once per slot; after reset, the next load
 * puts a fresh banner in.
 */
final class AdBanner {

    /**
     * Weak keys let the containers of destroyed screens drop out of the set without an explicit
     * remove.
     */
    private static final Set<LinearLayout> loaded = Collections.newSetFromMap(new WeakHashMap<LinearLayout, Boolean>());

    private AdBanner() {
    }

    static void load(Activity activity, LinearLayout layout) {
        Boolean enabled = AdConfig.getInstance().networkEnabled.get("admob");
        // Only an explicit false in AdConfig turns AdMob off; a network with no entry gives null
        // and still loads.
        if ((layout == null) || loaded.contains(layout) || Boolean.FALSE.equals(enabled)) {
            return;
        }
        layout.removeAllViews();
        AdView adView = new AdView(activity);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(activity.getString(R.string.admob_banner_unit_id));
        layout.addView(adView);
        AdRequest.Builder builder = new AdRequest.Builder();
        if (!((AndromoApplication) activity.getApplicationContext()).personalizedAdsAllowed) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        adView.loadAd(builder.build());
        // The slot counts as loaded as soon as the request is sent, so a failed load is not
        // retried before reset.
        loaded.add(layout);
    }

    static void reset() {
        loaded.clear();
    }
}
