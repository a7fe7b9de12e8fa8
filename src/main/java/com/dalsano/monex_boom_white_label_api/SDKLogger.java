/*
 * Debug logger behind a lazily created shared instance; it starts switched off and drops every
 * message until setActive(true), then writes at debug level under one fixed tag.
 */
package com.dalsano.monex_boom_white_label_api;

import android.util.Log;

class SDKLogger {
  private final String TAG = "<<<[TRADING_SDK]>>> ";
  private static SDKLogger sharedInstance;

  private boolean isActive;

  private SDKLogger() {
    isActive = false;
  }

  static SDKLogger sharedInstance() {
    if (sharedInstance == null) {
      sharedInstance = new SDKLogger();
    }
    return sharedInstance;
  }

  void setActive(boolean active) {
    this.isActive = active;
  }

  void log(String message) {
    if (!isActive) {
      return;
    }
    Log.d(TAG, message);
  }
}
