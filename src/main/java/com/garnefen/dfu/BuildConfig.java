package com.garnefen.dfu;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.garnefen.dfu";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 5;

  public static final String VERSION_NAME = "1.0.5";

  public static final String DEVICE_KIND = "VENICE_IPA_APROW";
  public static final String CHANNEL = "aoc";

  public static final String FIRMWARE_API_HOST = "http://firmware-api.example";
}
