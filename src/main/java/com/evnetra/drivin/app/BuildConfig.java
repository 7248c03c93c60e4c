package com.evnetra.drivin.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.drivin.mobile.app.cxpproduction";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "cxpproduction";
  public static final int VERSION_CODE = 273;
  public static final String VERSION_NAME = "2.7.3.1-cxp";
}
