/*
 * Static holder for a React application context that forwards named events with a map payload to
 * JavaScript through the device event emitter; setReactContext must run before sendEventWithName,
 * or events are logged and dropped.
 */
package com.pellazo.app.module.ETComModule.ETEventEmitter;

import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class ETSchemeManager {
    private static final String TAG = "ETSchemeManager";
    private static ReactApplicationContext mContext;

    public static void setReactContext(ReactApplicationContext context) {
        mContext = context;
    }

    public static void sendEventWithName(String eventName, WritableMap params) {
        if (mContext == null) {
            Log.e(TAG, "mContext is null");
            return;
        }
        mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }
}
