/*
 * Public SDK entry point, held as a lazily created synchronized singleton, that switches SDK
 * logging and supplies the version strings sent as request headers.
 */
package com.dalsano.monex_boom_white_label_api;

public final class TradingApi {
  private static TradingApi sharedInstance;
  public static synchronized TradingApi sharedInstance() {
    if (sharedInstance == null) {
      sharedInstance = new TradingApi();
    }
    return sharedInstance;
  }

  public void initialize() {
  }

  static String version() {
    return String.format("Mobile Trading SDK Version: %s, %s", versionCode(), versionHash());
  }

  /**
   * The logger is activated first so the two messages below are really written; false turns
   * logging off and writes nothing.
   */
  public void setDebugMode(boolean isDebugMode) {
    SDKLogger.sharedInstance().setActive(isDebugMode);
    if (isDebugMode) {
      SDKLogger.sharedInstance().log( "using debug mode");
      SDKLogger.sharedInstance().log(version());
    }
  }

  static String versionCode() {
    return BuildConfig.VERSION_NAME;
  }

  static String versionHash() {
    return BuildConfig.GIT_HASH;
  }
}
