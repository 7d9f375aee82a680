/*
 * Reports ad revenue as an app event named AdImpression. The revenue is the value to sum, and only
 * currency and format go in as parameters. Platform, source and unit id are not sent.
 */
package com.utility.ad.common;

import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;

public class FacebookAdRevReporter implements AdRevReporter {
    private final AppEventsLogger logger;

    public FacebookAdRevReporter(Context context) {
        logger = AppEventsLogger.newLogger(context);
    }

    @Override
    public void onAdRevPaid(String platform, String source, String adUnitId, String format, double revenue, String currency) {
        Bundle params = new Bundle();
        params.putString("fb_currency", currency);
        params.putString("ad_type", format);
        logger.logEvent("AdImpression", revenue, params);
    }
}
