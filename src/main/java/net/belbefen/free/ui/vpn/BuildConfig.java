package net.belbefen.free.ui.vpn;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.plus.vpn.free";
  public static final String BUILD_TYPE = "release";
  public static final String TIMESTAMP="1683539180118L";
  // Field from default config.
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "5";
}
