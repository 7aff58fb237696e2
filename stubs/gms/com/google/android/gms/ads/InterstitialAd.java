// Stand-in for the ads SDK's full-screen ad (ad services are not rebuilt here): loads nothing over
// a network; show() puts up a plain dialog where the ad would be.
package com.google.android.gms.ads;

import android.app.AlertDialog;
import android.content.Context;

public class InterstitialAd {
    private final Context context;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    public void show() {
        new AlertDialog.Builder(context).setMessage("Ad").show();
    }
}
