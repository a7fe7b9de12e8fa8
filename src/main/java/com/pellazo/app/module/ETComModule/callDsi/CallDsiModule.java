/*
 * Lets JavaScript open a fixed activity in another app, passing an authorization page address
 * built from the caller's entityId and businessId, and keeps the JS promise pending until returnJS
 * settles it. openDsi stores the promise in mPromise. It rejects at once if there is no current
 * activity or if launching throws, and otherwise leaves the promise open. returnJS resolves it
 * with the given code and clears the field. Only one promise is held, so a second openDsi before
 * returnJS replaces the stored reference.
 */
package com.pellazo.app.module.ETComModule.callDsi;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

public class CallDsiModule extends ReactContextBaseJavaModule {

    @Override
    public String getName() { return "CallDsiModule"; }

    /**
     * Used to start the external activity; it is the application context, not an activity.
     */
    private ReactApplicationContext mContext;

    private Promise mPromise;

    private Handler permissionHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

        }
    };
    public CallDsiModule(ReactApplicationContext reactContext) {
       super(reactContext);
        this.mContext = reactContext;
    }

    @ReactMethod
    public void openDsi(ReadableMap params, final Promise promise) {
        mPromise = promise;
        if(getReactApplicationContext().getCurrentActivity() == null){
            mPromise.reject("E_ACTIVITY_DOES_NOT_EXIST", "CallDsiModule Activity doesn't exist");
            mPromise = null;
            return;
        }
        String entityId = params.getString("entityId");
        String businessId = params.getString("businessId");
        String model = "APP";
        try {

            String url = "https://app-res-uat.mo.gov.mo/myProfile/authorization?entityId=" + entityId
                    + "&businessId=" + businessId
                    + "&model=" + model;
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("mo.gov.safp.portal",
                    "com.alibaba.yihutong.common.nav.MogovCommunicateActivity"));
            // Required because startActivity is called on a non-activity context; without
            // FLAG_ACTIVITY_NEW_TASK Android throws instead of launching.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("packageName", "com.pellazo.mba");
            intent.putExtra("activityName", "com.pellazo.mba.MainActivity");
            intent.putExtra("url", url);
            intent.setAction(Intent.ACTION_VIEW);
            // If the target app or component is not installed, this throws (for example
            // ActivityNotFoundException), which the catch turns into a rejection.
            mContext.startActivity(intent);
        } catch (Exception e) {
            mPromise.reject("CallDsiModule_ERROR", "CallDsiModule_ERROR:" + e);
            mPromise = null;
        }
    }

    @ReactMethod
    public void returnJS(String code, String msg) {
        // The null check makes returnJS a no-op when no openDsi is pending or the promise was
        // already settled or rejected.
        if (mPromise != null) {
            mPromise.resolve(code);
            mPromise = null;
        }
    }

}
