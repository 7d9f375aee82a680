// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): only what the plug-ins call.
// Plain behaviour: an ad unit id of the form ca-app-pub-<digits>/<digits> loads, any other fails;
// show reports shown, one paid event of PAID_VALUE_MICROS in PAID_CURRENCY, then dismissed (there
// is no screen for a user to close); on a finishing activity it reports failed to show instead.
// Every answer comes on the main looper, as the SDK's do.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;

public class AppOpenAd {
    private static final String TAG = "AppOpenAdStub";
    public static final long PAID_VALUE_MICROS = 12500;
    public static final String PAID_CURRENCY = "USD";

    private final String adUnitId;
    private FullScreenContentCallback fullScreenContentCallback;
    private OnPaidEventListener onPaidEventListener;

    private AppOpenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public abstract static class AppOpenAdLoadCallback {
        public void onAdLoaded(AppOpenAd ad) {
        }

        public void onAdFailedToLoad(LoadAdError loadAdError) {
        }
    }

    public static void load(Context context, final String adUnitId, AdRequest request, int orientation,
                            final AppOpenAdLoadCallback callback) {
        Log.d(TAG, "load " + adUnitId + " orientation " + orientation);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adUnitId != null && adUnitId.matches("ca-app-pub-\\d+/\\d+")) {
                    callback.onAdLoaded(new AppOpenAd(adUnitId));
                } else {
                    LoadAdError error = new LoadAdError(1, "Invalid ad unit id: " + adUnitId);
                    Log.d(TAG, error.toString());
                    callback.onAdFailedToLoad(error);
                }
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        this.onPaidEventListener = listener;
    }

    public void show(Activity activity) {
        Log.d(TAG, "show " + adUnitId);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        if (activity.isFinishing()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (fullScreenContentCallback != null) {
                        fullScreenContentCallback.onAdFailedToShowFullScreenContent(new AdError(4, "The activity is finishing"));
                    }
                }
            });
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (fullScreenContentCallback != null) {
                    fullScreenContentCallback.onAdShowedFullScreenContent();
                }
            }
        });
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (onPaidEventListener != null) {
                    onPaidEventListener.onPaidEvent(new AdValue(PAID_VALUE_MICROS, PAID_CURRENCY));
                }
            }
        });
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (fullScreenContentCallback != null) {
                    fullScreenContentCallback.onAdDismissedFullScreenContent();
                }
            }
        });
    }
}
