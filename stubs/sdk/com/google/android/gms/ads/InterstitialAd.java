// Stand-in for the Google Mobile Ads SDK's InterstitialAd: never loads, so it is never shown.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
    }

    public void loadAd(AdRequest adRequest) {
    }

    /**
     * Always false: no ad is ever loaded.
     */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
