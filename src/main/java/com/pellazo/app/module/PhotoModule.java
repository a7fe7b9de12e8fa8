/*
 * Lets JS request the storage read and write permissions. requestPermission stores the promise,
 * and from API 23, when CheckPermission.permissionSet returns true, it starts PermissionActivity
 * with both permissions and a handler on the main looper. The promise is rejected when there is no
 * current Activity or when the launch throws.
 */
package com.pellazo.app.module;

import android.Manifest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pellazo.app.activity.PermissionActivity;
import com.pellazo.app.utils.CheckPermission;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class PhotoModule extends ReactContextBaseJavaModule {

    private ReactApplicationContext mContext;
    public PhotoModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext=reactContext;
    }


    @Override
    public String getName() {
        return "PhotoModule";
    }

    private Promise mPromise;

    private Handler permissionHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
        }
    };

    /**
     * Both storage permissions go to permissionSet and PermissionActivity together as one array.
     */
    public static final String[] PERMISSIONPICKER = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE
    };

    @ReactMethod
    public void requestPermission(final Promise promise) {
        this.mPromise = promise;
        if (getReactApplicationContext().getCurrentActivity() == null) {
            mPromise.reject("E_ACTIVITY_DOES_NOT_EXIST", "PhotoModule Activity doesn't exist");
            return;
        }

        try {
            // Below API 23, permissions are granted at install time, so no request is made there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (new CheckPermission(getReactApplicationContext()).permissionSet(PERMISSIONPICKER)) {
                    PermissionActivity.startActivityForImagePickerResult(getReactApplicationContext().getCurrentActivity()
                            , permissionHandler, 0, PERMISSIONPICKER);
                }
            }
        } catch (Exception e) {
            mPromise.reject("PhotoModule_ERROR", "PhotoModule_ERROR:" + e);
            mPromise = null;
        }

    }



}
