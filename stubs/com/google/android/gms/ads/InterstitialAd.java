// Stand-in for the ad SDK's interstitial (the SDK is not served here). It keeps its unit id and the
// request it was given; with no ad server, no ad ever arrives, so it is never loaded.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private String adUnitId;
    private AdRequest request;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        this.request = request;
    }

    public boolean isLoaded() {
        return false;
    }

    /**
     * Does nothing here; the SDK's show() displays a loaded interstitial.
     */
    public void show() {
    }
}
