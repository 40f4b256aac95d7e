// Stand-in for the ad service's listener (the ad SDK is not available): the callbacks AdView calls.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdOpened() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdLoaded() {
    }
}
