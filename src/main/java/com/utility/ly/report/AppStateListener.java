/*
 * Told when the whole app moves to background or foreground, once for each change.
 */
package com.utility.ly.report;

public interface AppStateListener {
    void onEnterBackground();

    void onEnterForeground();
}
