package com.jallatec.seadrive;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.jallatec.seadrive";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "7.0.1";
  public static final int VERSION_CODE = 28;
}
