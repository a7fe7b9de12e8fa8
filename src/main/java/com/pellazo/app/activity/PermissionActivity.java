/*
 * Asks the user for a set of runtime permissions on behalf of a calling activity and reports
 * success through a Handler. A caller must start it through one of the static starters, which
 * store the handler and other caller values in static fields and pass the permission names as an
 * intent extra; onCreate rejects any other start. onResume either requests the permissions or goes
 * straight to the grant path. onRequestPermissionsResult then either takes the grant path or just
 * finishes. The grant path posts a message whose what is is_nCropType, and onDestroy drops the
 * static handler once the activity is finishing.
 */
package com.pellazo.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import com.pellazo.app.utils.CheckPermission;

public class PermissionActivity extends Activity {

    private static final String EXTRA_PERMISSION = "com.kernal.permissiondemo";
    private static final int PERMISSION_REQUEST_CODE = 0;
    private static final String PACKAGE_URL_SCHEME = "package:";
    private CheckPermission checkPermission;
    private static Handler permissionHandler ;
    /**
     * Cleared after a denial so the onResume that follows skips one check and re-arms the flag
     * instead of asking again.
     */
    private boolean isrequestCheck;//是否需要检查权限，false：不需要。
    
    private static int is_nMainId;
    private static String is_devcode;
    private static int is_flag;
    private static int is_nCropType;
    private static int VehicleLicenseflag;
    public static final int PERMISSION_GRANTED = 0;
    public static final int PERMISSION_DENIEG = 1;
    public static final String[] PERMISSION = new String[]{//此处主要增加申请访问文件夹的写权限
    		
    		"android.permission.WRITE_EXTERNAL_STORAGE", //默认对demo申请储存空间权限
    		"android.permission.READ_EXTERNAL_STORAGE",
    		"android.permission.READ_PHONE_STATE",
    		"android.permission.CAMERA",
    		"android.permission.VIBRATE",
    		"android.permission.INTERNET"
    };
    public static final String[] PERMISSIONPICKER = new String[]{//此处主要增加申请访问文件夹的写权限
    		
    		"android.permission.WRITE_EXTERNAL_STORAGE", //默认对demo申请储存空间权限
    		"android.permission.READ_EXTERNAL_STORAGE",
    		"android.permission.READ_PHONE_STATE",
    		"android.permission.CAMERA",
    		"android.permission.VIBRATE",
    		"android.permission.INTERNET"
    };
    /**
     * Caller values go into static fields rather than the intent, so every instance reads what the
     * most recent call stored; nCropType becomes the what of the success message.
     */
    public static void startActivityForResult(Activity activity, Handler handler,int requestCode, int nMainId, int count, String devcode, int flag, int VehicleLicenseflg, int nCropType, String returnMessage, String... permission) {

    	is_nMainId = nMainId;
    	is_devcode = devcode;
    	is_flag = flag;
    	PermissionActivity.permissionHandler = handler;
    	is_nCropType = nCropType;
    	
        Intent intent = new Intent(activity, PermissionActivity.class);
        intent.putExtra(EXTRA_PERMISSION, permission);
        // The overload taking an options Bundle exists only from Jelly Bean on, so older releases
        // use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            activity.startActivityForResult(intent, requestCode, null);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Sets only the handler; is_nCropType keeps whatever an earlier call stored, or 0 if none did,
     * and that is the what this caller receives on success.
     */
    public static void startActivityForImagePickerResult(Activity activity, Handler permissionHandler,int requestCode, String... permission) {
        PermissionActivity.permissionHandler = permissionHandler;
        Intent intent = new Intent(activity, PermissionActivity.class);
        intent.putExtra(EXTRA_PERMISSION, permission);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            activity.startActivityForResult(intent, requestCode, null);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //必须以静态方式startActivityForResult启动，否则抛错。
        if (null == getIntent() || !getIntent().hasExtra(EXTRA_PERMISSION)) {
            throw new RuntimeException("The current Activity needs static StartActivityForResult to start up");
        }
        // The flag starts true so the first onResume performs the permission check.
        checkPermission = new CheckPermission(this);
        isrequestCheck = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isrequestCheck) {
            String[] permissions = getPermissions();
            // When permissionSet returns true the permissions are requested and the answer arrives
            // in onRequestPermissionsResult; otherwise the grant path runs at once.
            if (checkPermission.permissionSet(permissions)) {
                requestPermissions(permissions); //申请权限
            } else {
                allPermissionGranted();
            }
        } else {
            isrequestCheck = true;
        }
    }

    /**
     * 成功获取全部权限后执行。
     */
    private void allPermissionGranted() {
    	// RESULT_CANCELED is also what a denial leaves. Success is told apart only by the handler
    	// message.
    	setResult(RESULT_CANCELED);//指定的回调值
        // For example, if the starter stored nCropType 2, the handler receives a message whose
        // what is 2.
        Message msg = new Message();
        msg.what = is_nCropType;
        // Needs permissionHandler set by a static starter; onDestroy sets it back to null once finishing.
        permissionHandler.sendMessage(msg);
        finish();
    }

    /**
     * 申请权限
     * @param permissions
     */
    private void requestPermissions(String... permissions) {
        requestPermissions(permissions, PERMISSION_REQUEST_CODE);
    }

    private String[] getPermissions() {
        return getIntent().getStringArrayExtra(EXTRA_PERMISSION);
    }

    /**
     * @param requestCode
     * @param permissions
     * @param grantResults 最终权限结果（与申请的权限一一对应）
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array means the request was interrupted, and counts as a denial.
        if (requestCode == PERMISSION_REQUEST_CODE && grantResults.length > 0 && hasAllPermissionGranted(grantResults)) {
            isrequestCheck = true;
            allPermissionGranted();
        } else {
            // onRequestPermissionsResult runs before the onResume that follows the system dialog,
            // so clearing the flag here stops that onResume from requesting again; no handler
            // message is sent on denial.
            isrequestCheck = false;
            finish();
        }
    }

    @Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the static reference so the caller's handler is not held after this activity ends.
		// A recreation (rotation) keeps it for the new instance.
		if (isFinishing()) {
			permissionHandler = null;
		}
	}

	//含有全部的权限
    private boolean hasAllPermissionGranted(int[] grantResults) {
        // Any single PERMISSION_DENIED entry fails the whole set; for results {0, -1} the loop
        // returns false at the second entry.
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    // 启动应用的设置
    private void startAppSettings() {
        Intent intent = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The details screen is addressed by a package: URI built from this app's package name.
        intent.setData(Uri.parse(PACKAGE_URL_SCHEME + getPackageName()));
        startActivity(intent);
    }

}
