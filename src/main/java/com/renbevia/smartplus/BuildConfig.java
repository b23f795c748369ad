package com.renbevia.smartplus;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.renbevia.smartplus.eu";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "euProd";
  public static final int VERSION_CODE = 20110;
  public static final String VERSION_NAME = "2.1.10";
  // Field from product flavor: prod
  public static final String FLAVOR_variant = "prod";
  // Field from product flavor: eu
  public static final String FLAVOR_region = "eu";
  public static final boolean isDebug = false;
}
