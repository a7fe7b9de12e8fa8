/*
 * Lets JS ask whether the camera can be used. requestPermission stores the promise, then either
 * launches PermissionActivity with the CAMERA permission and permissionHandler, or goes straight
 * to the check. Any message that reaches permissionHandler runs checkCamera, which passes the
 * stored promise to check. check resolves true when the device reports a camera feature and
 * rejects otherwise, and JS can also call it directly with its own promise.
 */
package com.pellazo.app.module;

import android.Manifest;
import android.content.pm.PackageManager;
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

public class CameraModule extends ReactContextBaseJavaModule {

    private ReactApplicationContext mContext;
    public CameraModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext=reactContext;
    }


    @Override
    public String getName() {
        return "CameraModule";
    }

    /**
     * This is the promise of the latest requestPermission call. checkCamera reads it, so it must
     * be set before permissionHandler receives a message.
     */
    private Promise mPromise;

    /**
     * Bound to the main looper, so the check runs on the UI thread. The message's content is never
     * read.
     */
    private Handler permissionHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            checkCamera();
        }
    };

    public static final String[] PERMISSIONPICKER = {
            Manifest.permission.CAMERA
    };

    @ReactMethod
    public void requestPermission(final Promise promise) {
        this.mPromise = promise;
        if (getReactApplicationContext().getCurrentActivity() == null) {
            mPromise.reject("E_ACTIVITY_DOES_NOT_EXIST", "CameraModule Activity doesn't exist");
            return;
        }

            try {
                // Runtime permissions exist only from API 23 (M). Below that, and when
                // permissionSet returns false, no request is started and the camera is checked at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && new CheckPermission(getReactApplicationContext()).permissionSet(PERMISSIONPICKER)) {
                    PermissionActivity.startActivityForImagePickerResult(getReactApplicationContext().getCurrentActivity()
                            , permissionHandler, 0, PERMISSIONPICKER);
                } else {
                    checkCamera();
                }
            } catch (Exception e) {
                mPromise.reject("CameraModule_ERROR", "CameraModule_ERROR:" + e);
                mPromise = null;
            }

    }



    public  void checkCamera(){
        // Settles the most recent requestPermission promise, not one passed in by the caller.
        check(mPromise);
    }

    @ReactMethod
    public void check(Promise promise) {
        boolean result = false;
        // FEATURE_CAMERA covers only a camera facing away from the screen. FEATURE_CAMERA_ANY also
        // accepts a front or external camera, so a device with only a front camera still resolves
        // true.
        if(mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) || mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)){
            result = true;
        }
        if(!result){
            promise.reject("E_PROMISE_REJECT_CAMERA_ERROR", "Camera not available");
        } else {
            promise.resolve(true);
        }
    }

}
