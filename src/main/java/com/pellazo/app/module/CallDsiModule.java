/*
 * Opens another app through a custom URL scheme and keeps the JS promise of that call until
 * returnJS settles it with the other app's answer. Only one request can wait at a time, because
 * each openDsi call replaces the stored promise.
 */
package com.pellazo.app.module;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

public class CallDsiModule extends ReactContextBaseJavaModule  {

    private ReactApplicationContext mContext;
    public CallDsiModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext=reactContext;
    }


    @Override
    public String getName() {
        return "CallDsiModule";
    }

    /**
     * Holds the promise of the latest openDsi call. returnJS and the failure paths of openDsi
     * reset it to null, so the same promise is never settled twice.
     */
    private Promise mPromise;

    private Handler permissionHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
        }
    };


    @ReactMethod
    public void openDsi(ReadableMap map, final Promise promise) {
        this.mPromise = promise;
        if (getReactApplicationContext().getCurrentActivity() == null) {
            mPromise.reject("E_ACTIVITY_DOES_NOT_EXIST", "CallDsiModule Activity doesn't exist");
            mPromise = null;
            return;
        }
        // yhtUrl is encoded, so an & inside it stays part of the route.
        String yhtUrl =
                "datatransmission476bb725e1496982322b1e44eb24fb://?route=" + Uri.encode(map.getString("yhtUrl"))+ "&scheme=bnuapp";
        Log.i("yhtUrl",yhtUrl);
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(yhtUrl));
                // NEW_TASK is needed because mContext is the application context, not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The promise stays pending until returnJS resolves it with the other app's result.
                mContext.startActivity(intent);
            } catch (Exception e) {
                mPromise.reject("CallDsiModule_ERROR", "CallDsiModule_ERROR:" + e);
                mPromise = null;
            }

    }



    @ReactMethod
    public void returnJS(String result,String scheme){

        // A call with no pending request, or a second call for the same request, does nothing.
        if(mPromise != null) {
            mPromise.resolve(result);
            mPromise = null;
        }
    }


}
