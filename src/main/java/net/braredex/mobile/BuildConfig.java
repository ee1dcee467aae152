package net.braredex.mobile;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "net.braredex.mobile";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "0.7.6";
}
