package com.utility.ad.interstitial;

/**
 * Implemented by Unity (through AndroidJavaProxy). The ad argument is whatever the caller hands
 * over; OpenAdsUnity passes null.
 */
public interface InterstitialAdListener {
    void onSuccess(Object ad);

    void onFailure(Object ad);

    void onShow(Object ad, String network, String adUnitId);

    void onDismiss(Object ad);
}
