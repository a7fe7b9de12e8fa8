/*
 * Exposes device helpers to JS under the name ETDeviceInfo. getOpt asks ETOtpProvider for a code
 * from the given account and secret and returns it under the key otp. getConstants publishes the
 * Android release string. reloadApp broadcasts an update_completed intent through MainActivity.
 * Results go back to JS through callbacks, as a map or a boolean.
 */
package com.pellazo.app.module;

import android.content.Intent;
import android.os.Build;

import com.pellazo.app.utils.ETOtpProvider;
import com.pellazo.mba.MainActivity;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class ETDeviceInfoModule extends ReactContextBaseJavaModule {

    private Callback mCallback;
    private WritableMap mResponse;
    private final ReactApplicationContext mReactContext;

    public ETDeviceInfoModule(ReactApplicationContext reactContext) {
        super(reactContext);

        this.mReactContext = reactContext;
    }



    @ReactMethod
    public void getOpt(ReadableMap map,final Callback callback) {

        // mCallback and mResponse are fields, but each call replaces them and the finally block
        // clears mCallback, so they only hold values for the length of one call.
        this.mCallback = callback;
        this.mResponse = Arguments.createMap();
        ETOtpProvider otpProvider = new ETOtpProvider();
        // Both keys are read with asString outside the try block, so an exception raised by these
        // reads goes to the bridge and no error map is sent.
        String secret=map.getDynamic("secret").asString();
        String account=map.getDynamic("account").asString();
        try{
            String authCode = otpProvider.getNextAuthCode(account,secret);
            this.mResponse.putString("otp",authCode);
            this.mCallback.invoke(this.mResponse);

        }catch (Exception e) {
            e.printStackTrace();
            if (this.mCallback != null) {
                // On failure the caller gets error and errorMsg keys in the same map, with
                // errorMsg holding the exception's toString text.
                this.mResponse.putString("error", "Cannot launch getOpt function");
                this.mResponse.putString("errorMsg", e.toString());
                this.mCallback.invoke(this.mResponse);
            }
        } finally {
            this.mCallback = null;
        }
    }


    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        // React Native reads these constants when the module is set up, so systemVersion is a
        // release string such as "13" taken at that time.
        final Map<String, Object> constants = new HashMap<>();
        constants.put("systemVersion", Build.VERSION.RELEASE);
        return constants;
    }


    @ReactMethod  // <- 注解 @ReactMethod 相当于将方法放到JS中可以使用 Android 中标配 @JavascriptInterface
    public void reloadApp(ReadableMap map, Callback callback) {
        Intent intent = new Intent();
        intent.setAction("update_completed");
        intent.putExtra("complete_status", "0000");
        // The broadcast carries complete_status 0000. sendBroadcast returns before any receiver
        // runs, so the true passed to the callback only means the intent was sent.
        MainActivity.getInstance().sendBroadcast(intent);
        callback.invoke(true);
    }




    @Override
    public String getName() {
        return "ETDeviceInfo";
    }
}
