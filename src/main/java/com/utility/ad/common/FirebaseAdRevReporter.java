/*
 * Reports each paid impression to Firebase Analytics as its standard ad-impression event. All six
 * arguments go under Firebase's ad parameter names, with the revenue as the event value.
 * OpenAdsUnityTest checks the outcome: ad_impression with value=0.0125, currency=USD, the unit id
 * and ad_format=OPENAD.
 */
package com.utility.ad.common;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseAdRevReporter implements AdRevReporter {
    private final FirebaseAnalytics analytics;

    public FirebaseAdRevReporter(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public void onAdRevPaid(String platform, String source, String adUnitId, String format, double revenue, String currency) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.AD_PLATFORM, platform);
        params.putString(FirebaseAnalytics.Param.AD_SOURCE, source);
        params.putString(FirebaseAnalytics.Param.AD_UNIT_NAME, adUnitId);
        params.putString(FirebaseAnalytics.Param.AD_FORMAT, format);
        params.putDouble(FirebaseAnalytics.Param.VALUE, revenue);
        params.putString(FirebaseAnalytics.Param.CURRENCY, currency);
        analytics.logEvent(FirebaseAnalytics.Event.AD_IMPRESSION, params);
    }
}
