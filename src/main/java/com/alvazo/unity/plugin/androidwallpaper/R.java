package com.alvazo.unity.plugin.androidwallpaper;

/**
 * Class containing all of the resources referenced to in
 * {@link BuildConfig#LIBRARY_PACKAGE_NAME} library.
 */
public final class R {
    private R() {
        // Non-instantiable.
    }
}
