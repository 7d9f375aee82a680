/*
 * Wraps a Google Mobile Ads app open ad: fetchAd loads one ad, and showAdIfAvailable displays it
 * later if it is still fresh. A load callback built in fetchAd stores the loaded ad and its load
 * time, and tells the InterstitialAdListener about success or failure. On failure it schedules
 * delayed reloads through a Handler. The show callbacks clear the stored ad when it is dismissed
 * or fails to show, and keep a static flag that lets only one app open ad show at a time across
 * instances. When Adjust is enabled, paid events are forwarded to Adjust and to the AdManager
 * revenue reporters.
 */
package com.utility.ad.google;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.utility.CULogUtil;
import com.utility.ad.AdManager;
import com.utility.ad.common.AdRevReporter;
import com.utility.ad.interstitial.InterstitialAdListener;

import java.util.Date;

public class OpenAdsUnity {
    private AppOpenAd appOpenAd = null;
    private AppOpenAd.AppOpenAdLoadCallback loadCallback;
    private InterstitialAdListener listener;
    /**
     * Static, so it is shared by every instance; set true only when the ad actually appears and
     * false only on dismissal.
     */
    private static boolean adShowing = false;
    private Application application;
    private String adUnitId;
    private long loadTime = 0;
    private int orientation;
    /**
     * Retry budget for failed loads; the counter is reset by fetchAd and by each successful load.
     */
    private final int maxRetries = 3;
    /**
     * Number of retries made since the last fetchAd or successful load.
     */
    private int retryCount = 0;
    /**
     * Created on the first failed load of a fetch cycle and dropped once retries run out, so it
     * also marks whether a retry chain is active.
     */
    private Handler retryHandler = null;

    public OpenAdsUnity(Activity activity, String adUnitId, InterstitialAdListener listener) {
        this(activity,adUnitId,listener,true);
    }


    public OpenAdsUnity(Activity activity, String adUnitId, InterstitialAdListener listener, boolean portrait) {
        this.application = activity.getApplication();
        this.adUnitId = adUnitId;
        this.listener = listener;
        // App open ad orientation: 1 = portrait, 2 = landscape
        this.orientation =portrait? 1 : 2;
    }

    /**
     * Passes the loadCallback field, so fetchAd must assign it before the first call; retries
     * reuse the same callback.
     */
    private void loadAd(){
        AppOpenAd.load(this.application, this.adUnitId, buildAdRequest(), this.orientation, this.loadCallback );
    }

    private AdRequest buildAdRequest() {
        return new AdRequest.Builder().build();
    }


    /**
     * Utility method to check if ad was loaded less than n hours ago.
     */
    private boolean isLoadedWithin(long loadedWithinHours) {
        // For 4 hours this is 4 * 1000 * 60 * 60 = 14,400,000 ms.
        long loadedWithinMilliseconds = loadedWithinHours * 1000 * 60 * 60;
        // Before any load, loadTime is 0, so the difference is the whole epoch time and the check
        // fails.
        long dateDifference = (new Date()).getTime() - loadTime;
        return dateDifference < loadedWithinMilliseconds;
    }

    public void fetchAd() {
        // Have unused ad, no need to fetch another.
        if (isAdAvailable()) {
            return;
        }

        // Cancels any pending retry from an earlier cycle so that it cannot fire alongside this
        // new load.
        if(retryHandler!=null){
            retryHandler.removeCallbacksAndMessages(null);
            retryHandler = null;
        }

        retryCount = 0;

        loadCallback =
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        // Called when an app open ad has loaded.
                        retryCount=0;
                        retryHandler = null;
                        OpenAdsUnity.this.appOpenAd = ad;
                        OpenAdsUnity.this.loadTime = (new Date()).getTime();
                        if(listener!=null){
                            listener.onSuccess(null);
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Called when an app open ad has failed to load.
                        if(listener!=null){
                            listener.onFailure(null);
                        }
                        // Only the first failure of a cycle creates the Handler, bound to the
                        // looper of the thread running this callback; later failures reuse it.
                        if(retryCount==0&&retryHandler==null){
                            retryHandler = new Handler();
                        }
                        if(retryHandler!=null){
                            retryHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    String logInfo;
                                    // Trace: retryCount goes 0→1→2→3 over three retries, each 30 s
                                    // after a failure; a fourth failure reaches the else branch,
                                    // so one fetch makes at most 4 load attempts.
                                    if(retryCount<maxRetries){
                                        retryCount++;
                                        loadAd();
                                        logInfo = String.format("OpenAd retry load %d times",retryCount);
                                    }else{
                                        retryHandler = null;
                                        logInfo = "OpenAd retry load final";
                                    }
                                    CULogUtil.d(logInfo);
                                }
                            },30000);
                        }
                    }


                };
        loadAd();
    }


    /**
     * Check if ad exists and can be shown.
     */
    public boolean isAdAvailable() {
        // An ad older than 4 hours counts as unavailable, so fetchAd will replace it.
        return appOpenAd != null && isLoadedWithin(4);
    }


    /**
     * Shows the ad if one isn't already showing.
     */
    public boolean showAdIfAvailable(final Activity activity) {
        // Checked first, so a second instance cannot show while another instance's ad is on
        // screen.
        if(adShowing){
            return false;
        }
        // Only show ad if there is not already an app open ad currently showing
        // and an ad is available.
        if ( isAdAvailable()) {
            FullScreenContentCallback fullScreenContentCallback =
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Called when fullscreen content is dismissed.
                            // Set the reference to null so isAdAvailable() returns false.
                            OpenAdsUnity.this.appOpenAd = null;
                            // Clearing the flag here is what allows the next show call, from any
                            // instance, to proceed.
                            adShowing =false;


                            if(listener!=null){
                                listener.onDismiss(null);
                            }

                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            // Dropping the ad makes isAdAvailable false, so the next fetchAd loads
                            // a fresh one; the listener gets the same onDismiss as a normal close.
                            OpenAdsUnity.this.appOpenAd = null;
                            if(listener!=null){
                                listener.onDismiss(null);
                            }
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Called when fullscreen content is shown.
                            adShowing = true;
                            if(listener!=null){
                                listener.onShow(null,"google",adUnitId);
                            }
                        }
                    };
            appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);


            // The paid listener is attached only when Adjust is enabled at show time, so the other
            // reporters below also get revenue only in that case.
            if (AdManager.isAdjustEnabled()) {
                this.appOpenAd.setOnPaidEventListener(new OnPaidEventListener() {
                    @Override
                    public void onPaidEvent(AdValue adValue) {
                        if (AdManager.isAdjustEnabled()) {
                            AdjustAdRevenue adRevenue = new AdjustAdRevenue("admob_sdk");
                            // Values arrive in micros; 1,500,000 micros becomes 1.5 in the given
                            // currency.
                            adRevenue.setRevenue(adValue.getValueMicros() / 1000000d, adValue.getCurrencyCode());
                            Adjust.trackAdRevenue(adRevenue);
                        }
                        AdRevReporter firebaseReporter = AdManager.getFirebaseReporter();

                        if(firebaseReporter!=null) {
                            firebaseReporter.onAdRevPaid("Admob", "Admob", adUnitId, "OPENAD", adValue.getValueMicros() / 1000000d, adValue.getCurrencyCode());
                        }

                        AdRevReporter fbReporter = AdManager.getFBReporter();

                        if(fbReporter!=null) {
                            fbReporter.onAdRevPaid("Admob", "Admob", adUnitId, "OPENAD", adValue.getValueMicros() / 1000000d, adValue.getCurrencyCode());
                        }

                    }
                });
            }
            appOpenAd.show(activity);
            // True means show was requested, not that the ad has appeared;
            // onAdShowedFullScreenContent reports that.
            return true;
        }

        return false;
    }
}
