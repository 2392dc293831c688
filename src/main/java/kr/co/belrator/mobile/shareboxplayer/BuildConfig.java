package kr.co.belrator.mobile.shareboxplayer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "kr.co.belrator.mobile.shareboxplayer";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 202408160;
  public static final String VERSION_NAME = "5.8.16";
}
