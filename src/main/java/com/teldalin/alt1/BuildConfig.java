package com.teldalin.alt1;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.teldalin.alt1";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.24";
  public static final int VERSION_CODE = 45;
}
