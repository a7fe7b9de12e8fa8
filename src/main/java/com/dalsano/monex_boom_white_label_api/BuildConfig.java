package com.dalsano.monex_boom_white_label_api;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.dalsano.monex_boom_white_label_api";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "whiteLabeled";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "0.4.0";
  public static final String GIT_HASH = "9b86cf8";
  public static final boolean IS_BOOM = false;
}
