package com.mobile.ks.downloader;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mobile.ks.downloader";
  public static final String FLAVOR = "google";
  public static final int VERSION_CODE = 10;
  public static final String VERSION_NAME = "1.0.9";
  public static final String BUILD_TYPE = "release";
  public static final boolean IS_DEBUG = false;
  public static final String HOST = "https://host.example/";
}
