package com.jaldalio.cartabossy;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jaldalio.cartabossy";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.25.0507.0001";
  public static final int VERSION_CODE = 20;
}
