package com.nx.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.nx.android";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 19;

  public static final String VERSION_NAME = "0.4.0-alpha03";

  public static final boolean NX_LSFG = true;
}
