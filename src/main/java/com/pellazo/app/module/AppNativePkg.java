/*
 * Registers the app's native modules with React Native. createNativeModules builds one instance of
 * each module on the given context and returns them as a list. createViewManagers adds no custom
 * views. The four modules kept in public fields are the same instances placed in the list, so code
 * holding this package can reach the objects that JS calls.
 */
package com.pellazo.app.module;

import com.pellazo.app.module.ETComModule.ETAppInfo.ETAppInfoModule;
import com.pellazo.app.module.ETComModule.ETEventEmitter.ETSchemeManager;
import com.pellazo.app.module.ETComModule.ETGooglePay.ETGooglePayModule;
import com.pellazo.app.module.ETComModule.callDsi.CallDsiModule;
import com.pellazo.app.module.ETContact.ETContactModule;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppNativePkg implements ReactPackage {

    /**
     * These four fields are null until createNativeModules runs, and each later call overwrites
     * them with fresh instances.
     */
    public ETAppInfoModule etAppInfoModule;
    public ETContactModule etContactModule;
    public CallDsiModule callDsiModule;
    public ETGooglePayModule etGooglePayModule;

    //该方法返回一个Module的列表;
    //并在JS中，通过NativeModules可以拿到这个实例对象，并实现相应的方法;
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {

        List<NativeModule> nativeModules = new ArrayList<>();
        etContactModule = new ETContactModule(reactContext);
        callDsiModule = new CallDsiModule(reactContext);
        etGooglePayModule = new ETGooglePayModule(reactContext);
        etAppInfoModule = new ETAppInfoModule(reactContext);
        nativeModules.add(new SysSettings(reactContext));
        nativeModules.add(new StockTradingModule(reactContext));
        nativeModules.add(new CameraModule(reactContext));
        nativeModules.add(new PhotoModule(reactContext));
        nativeModules.add(etAppInfoModule);
        nativeModules.add(etContactModule);
        nativeModules.add(callDsiModule);
        nativeModules.add(etGooglePayModule);
        // The same context also goes to ETSchemeManager through a static setter, so that class
        // follows the context from the latest call.
        ETSchemeManager.setReactContext(reactContext);
        return nativeModules;
    }

    // 该方法返回一个view列表
    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {

        return Collections.emptyList();
    }
}
