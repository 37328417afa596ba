package io.jalvibex.proximity;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "io.jalvibex.tokotown";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.9.5";
  public static final int VERSION_CODE = 95;
}
