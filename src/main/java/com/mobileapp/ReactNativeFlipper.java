package com.mobileapp;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

/**
 * Release build: Flipper is not part of the app, so there is nothing to initialize.
 */
public class ReactNativeFlipper {
    public static void initializeFlipper(Context context, ReactInstanceManager reactInstanceManager) {
    }
}
