package com.daldavel.birdiecrush.normal.freefull.google.global.android.common;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.daldavel.birdiecrush.normal.freefull.google.global.android.common";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.6.4";
  public static final int VERSION_CODE = 200080;
}
