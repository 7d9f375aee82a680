package com.utility.ad;

import android.content.Context;

import com.utility.ad.common.AdRevReporter;
import com.utility.ad.common.FacebookAdRevReporter;
import com.utility.ad.common.FirebaseAdRevReporter;

public class AdManager {
    private static boolean adjustEnabled = false;
    private static AdRevReporter firebaseReporter;
    private static AdRevReporter fbReporter;

    /**
     * Called by Unity before the ad wrappers are created. Adjust itself is started by Unity's own
     * Adjust SDK; this only records whether it is on.
     */
    public static void initialize(Context context, boolean enableAdjust) {
        adjustEnabled = enableAdjust;
        firebaseReporter = new FirebaseAdRevReporter(context);
        fbReporter = new FacebookAdRevReporter(context);
    }

    public static boolean isAdjustEnabled() {
        return adjustEnabled;
    }

    public static AdRevReporter getFirebaseReporter() {
        return firebaseReporter;
    }

    public static AdRevReporter getFBReporter() {
        return fbReporter;
    }
}
