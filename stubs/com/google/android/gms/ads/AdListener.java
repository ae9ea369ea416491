/*
 * Stand-in for the unserved Google Mobile Ads AdListener, written from its caller (AdManager):
 * the callbacks a PublisherAdView gives about its loads. Both do nothing unless overridden.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
