package com.alvazo.unity.plugin.androidwallpaper;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String LIBRARY_PACKAGE_NAME = "com.alvazo.unity.plugin.androidwallpaper";
  public static final String BUILD_TYPE = "debug";
}
