package com.syvolio.player;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.syvolio.player";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "5.0.8";
  public static final int VERSION_CODE = 500810;
}
