/*
 * Supplies the React packages the app loads: the built-in main package and the splash-screen
 * package, created anew on every getPackages call.
 */
package com.facebook.react;

import com.facebook.react.shell.MainReactPackage;

import org.devio.rn.splashscreen.SplashScreenReactPackage;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The autolinked packages: React Native's own and react-native-splash-screen.
 */
public class PackageList {
    public PackageList(ReactNativeHost reactNativeHost) {
    }

    public ArrayList<ReactPackage> getPackages() {
        // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList that callers
        // may extend.
        return new ArrayList<>(Arrays.<ReactPackage>asList(
                new MainReactPackage(),
                new SplashScreenReactPackage()));
    }
}
