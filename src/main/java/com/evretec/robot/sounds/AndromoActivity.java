/*
 * Base screen that each subclass shapes through its abstract answers: onCreate sets the layout and
 * then configures or hides the action bar from them. On a first start it requests an interstitial
 * and polls on the main thread until it can show it. onDestroy stops the polling and releases the
 * ad.
 */
package com.evretec.robot.sounds;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: lays out the screen, sets up the action bar, and shows the app's
 * interstitial once it has loaded; the banner follows in onDelayedAdLoad.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Runs showWhenLoaded on the main thread; onDestroy removes the pending callback from this
     * handler.
     */
    private final Handler adHandler = new Handler();
    private AdMobInterstitial interstitial;

    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
                if (getHandleCustomWindowColor()) {
                    // Reads the theme's primary colour and inverse primary text colour, with -1
                    // where the theme leaves an attribute unset; the array is recycled once both
                    // values are read.
                    TypedArray colors = obtainStyledAttributes(new int[]{R.attr.colorPrimary, android.R.attr.textColorPrimaryInverse});
                    onToolbarSwatchReady(colors.getColor(0, -1), colors.getColor(1, -1));
                    colors.recycle();
                }
            } else {
                actionBar.hide();
            }
        }

        // A saved state means the screen is being recreated, for example after rotation, so the
        // interstitial is requested only on the first creation.
        if (savedInstanceState == null) {
            interstitial = new AdMobInterstitial(getString(R.string.admob_interstitial_unit_id));
            interstitial.load(this);
            adHandler.post(showWhenLoaded);
        }
    }

    private final Runnable showWhenLoaded = new Runnable() {
        @Override
        public void run() {
            // Polls every 500 ms while the ad is still loading; once interstitialAd is null the
            // polling stops without showing anything.
            if (interstitial.isLoaded()) {
                interstitial.show(AndromoActivity.this);
            } else if (interstitial.interstitialAd != null) {
                adHandler.postDelayed(this, 500);
            }
        }
    };

    @Override
    protected void onDestroy() {
        // The callback is removed first so that a pending poll cannot reach the released ad.
        adHandler.removeCallbacks(showWhenLoaded);
        if (interstitial != null) {
            interstitial.releaseAd();
        }
        super.onDestroy();
    }

    /**
     * Called once the interstitial has closed or failed to load.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * The toolbar's colour and its title's, -1 where unknown.
     */
    protected void onToolbarSwatchReady(int color, int titleColor) {
    }

    /**
     * Ignores inflater and inflateDefault and defers to the platform's onCreateOptionsMenu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateDefault) {
        return super.onCreateOptionsMenu(menu);
    }

    void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    static class NavigationHelper {

        /**
         * Whether the screen has a parent screen to go up to: another class in its parent list.
         */
        boolean isReachable(Activity activity, String style) {
            if (activity instanceof AndromoActivity) {
                for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    // Each entry is compared as package name plus "." plus the entry. A Home
                    // screen whose list is {"Home"} gives false; with {"Home", "List"} it gives
                    // true, because one entry names another class.
                    if (!activity.getClass().getName().equals(activity.getPackageName() + "." + name)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
