/*
 * Receives one paid ad impression: its network, source, unit, format and revenue.
 */
package com.utility.ad.common;

public interface AdRevReporter {
    void onAdRevPaid(String platform, String source, String adUnitId, String format, double revenue, String currency);
}
