// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): only what the plug-ins call.
package com.google.android.gms.ads;

public interface OnPaidEventListener {
    void onPaidEvent(AdValue adValue);
}
