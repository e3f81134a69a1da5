// Stand-in for Google Mobile Ads (an ad service, not rebuilt here): only what the app calls.
// The banner is a plain grey box of the ad's size with the word "Ad".
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

public final class AdView extends TextView {
    private String adUnitId;

    public AdView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
    }

    public void setAdSize(AdSize size) {
        float density = getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (size.width * density));
        setMinimumHeight((int) (size.height * density));
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * This stub only logs the request; the real AdView fetches an ad and shows it in the banner.
     */
    public void loadAd(AdRequest request) {
        Log.i("Ads", "banner " + adUnitId + " load " + request);
    }
}
