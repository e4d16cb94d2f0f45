package com.cynoren.dshmobile;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.cynoren.dshmobile";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 1800;

  public static final String VERSION_NAME = "0.18.0";
}
