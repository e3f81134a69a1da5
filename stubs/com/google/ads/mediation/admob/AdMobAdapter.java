// Stand-in for Google Mobile Ads (an ad service, not rebuilt here): only what the app calls.
package com.google.ads.mediation.admob;

/**
 * Names the AdMob network when extras are attached to an AdRequest.
 */
public final class AdMobAdapter {
}
