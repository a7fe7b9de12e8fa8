/*
 * Exposes screen-brightness, location and return-to-caller methods to JavaScript through the React
 * Native bridge. Brightness is read from the system setting but written only to the current
 * activity's window, so the system-wide value is never changed. A location request checks runtime
 * permissions, then starts the GPS manager, launches PermissionActivity with a main-thread handler
 * that starts GPS on any message, or shows a dialog leading to the app's settings page. The JS
 * side later calls returnJS to settle the stored promise and stop GPS. govPaymentReturn turns its
 * params into a query string on a fixed deep link, opens it and finishes the current activity.
 */
package com.pellazo.app.module.ETComModule.ETAppInfo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;

import com.pellazo.app.activity.PermissionActivity;
import com.pellazo.app.module.ETComModule.ETAppInfo.LocationAlx.AlxLocationManager;
import com.pellazo.app.module.ETComModule.ETAppInfo.LocationAlx.MyLocation;
import com.pellazo.app.utils.NetUtils;
import com.pellazo.mba.MainActivity;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * React Native bridge module exposed to JS as "ETAppInfoModule". getLocationInfo and
 * govPaymentReturn share the mPromise field, so a new call of either replaces a promise still
 * pending from an earlier one. The brightness methods settle their own promise.
 */
public class ETAppInfoModule extends ReactContextBaseJavaModule {

    /**
     * Instantiates a new ET app info module.
     *
     * @param reactContext the react context
     */
    public ETAppInfoModule(ReactApplicationContext reactContext){
        super(reactContext);
        mContext = reactContext;
    }

    /**
     * Used to reach the content resolver, the current activity and startActivity;
     * getCurrentActivity returns null when no activity is attached, which the non-special location
     * branch checks for.
     */
    private ReactApplicationContext mContext;

    /**
     * returnJS resolves this once and then clears it, so a second returnJS with no new request
     * does nothing.
     */
    private Promise mPromise;

    /**
    * 获取设备系统亮度
    * @param promise
    */
    @ReactMethod
    public void getWindowsBrightness(final Promise promise) {
        // JS receives -1 when the setting is missing. The system value is on the integer 0..255
        // scale, unlike the 0..1 window value written by setWindowsBrightness.
        float screenBrightness = -1f;
        try {
            screenBrightness = Settings.System.getFloat(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        promise.resolve(screenBrightness);

    }

    /**
     * 设置系统亮度
     */
    @ReactMethod
    public void setWindowsBrightness(ReadableMap params,Promise promise){
        // The brightness arrives as a string; a non-numeric value makes Float.parseFloat throw
        // before the promise is settled.
        String brightnessValue = params.getString("brightness");
        final float brightness = Float.parseFloat(brightnessValue);
        // 更改当前window的亮度
        mContext.getCurrentActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Window attributes are changed on the UI thread. A value from 0 to 1 sets that
                // level, and a negative value such as -1 returns the window to the user's
                // preferred brightness; the setting lasts only as long as this window.
                Window window = mContext.getCurrentActivity().getWindow();
                WindowManager.LayoutParams params = window.getAttributes();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE) {
                    params.screenBrightness = brightness;
                }
                window.setAttributes(params);
                // Resolves only after the attributes are applied, so a JS caller awaiting true
                // knows the change is in effect.
                promise.resolve(true);
            }
        });


    }

    /**
     * Coordinates come from the MyLocation singleton before any permission check, so they are
     * whatever was last stored there. The promise resolves here only in the BNUPay path without
     * permission or rationale; otherwise it waits for returnJS.
     */
    @ReactMethod
    public void  getLocationInfo(final ReadableMap params,Promise promise){
        Log.i("Location","getLocationInfo start!");
        mPromise = promise;
        double lat = MyLocation.getInstance().latitude;
        double lon = MyLocation.getInstance().longitude;
        // Reverse geocoding runs synchronously on the bridge thread and may do network I/O; an
        // empty string comes back when no city is found.
        String city = getAddress(lat, lon, mContext);
        Log.i("AlxLocation:","latitude:" + MyLocation.getInstance().latitude);
        Log.i("AlxLocation:","longitude:" + MyLocation.getInstance().longitude);
        Log.i("AlxLocation:","city:" + city);
        // The user value picks one of two permission flows: the special-cased value can answer at
        // once with cached coordinates, while every other value only asks, explains or starts GPS
        // and never resolves in this method.
        String sourceApp = params.getString("user");
        if ("BNUPay".equals(sourceApp)) {
            // Both permissions must be granted. Because && binds tighter than ||, asking again
            // also needs a rationale for both, so a rationale for only one of them falls through
            // to the cached answer.
            boolean granted = ActivityCompat.checkSelfPermission(mContext.getCurrentActivity().getApplication(),
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(mContext.getCurrentActivity().getApplication(),
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            // Granted starts GPS; a shown rationale asks again. Otherwise the cached coordinates
            // are answered at once.
            if (granted || ActivityCompat.shouldShowRequestPermissionRationale(mContext.getCurrentActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION) && ActivityCompat.shouldShowRequestPermissionRationale(mContext.getCurrentActivity(),
                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                if (granted) {
                    Log.i("AlxLocation:","page open AlxLocation GPS");
                    AlxLocationManager.onCreateGPS(mContext.getCurrentActivity().getApplication());
                } else {
                    Log.i("GPSLocationManager","checkSelfPermission fail!!!");
                    //Request Location Permission
                    PermissionActivity.startActivityForImagePickerResult(mContext.getCurrentActivity(), permissionHandler,0,MainActivity.PERMISSIONLOCATION);
                }
            } else {
                Log.i("GPSLocationManager","checkSelfPermission fail never requestPermission!");
                // JSON is assembled by hand with every value quoted as a string, e.g. lat 22.19,
                // lon 113.54, city "Taipa" gives
                // {"longitude":"113.54","latitude":"22.19","provider":"AlxLocation","city":"Taipa"}.
                String result = "{\"longitude\":\"" + lon + "\",\"latitude\":\"" + lat + "\",\"provider\":\"AlxLocation\",\"city\":\"" + city + "\"}";
                mPromise.resolve(result);
            }
        } else {
            Activity currentActivity = mContext.getCurrentActivity();
            // Returning here leaves the promise pending until some later returnJS.
            if (currentActivity == null) {
                Log.e("GPSLocationManager", "Current activity is null!");
                return;
            }

            boolean fineLocationDenied = ActivityCompat.checkSelfPermission(mContext.getCurrentActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;

            boolean coarseLocationDenied = ActivityCompat.checkSelfPermission(currentActivity,
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED;
            Log.i("GPSLocationManager","fineLocationDenied:" + fineLocationDenied);
            Log.i("GPSLocationManager","coarseLocationDenied:" + coarseLocationDenied);
            // Unlike the other branch, either missing permission counts as denied, and a rationale
            // for either one is enough to request again.
            if (fineLocationDenied || coarseLocationDenied) {
                boolean fineLocationShow = ActivityCompat.shouldShowRequestPermissionRationale(currentActivity,
                        Manifest.permission.ACCESS_FINE_LOCATION);

                boolean coarseLocationShow = ActivityCompat.shouldShowRequestPermissionRationale(currentActivity,
                        Manifest.permission.ACCESS_COARSE_LOCATION);
                Log.i("GPSLocationManager","fineLocationShow:" + fineLocationShow);
                Log.i("GPSLocationManager","coarseLocationShow:" + coarseLocationShow);
                if (fineLocationShow || coarseLocationShow) {
                    Log.i("GPSLocationManager","checkSelfPermission fail: request permission!");
                    PermissionActivity.startActivityForImagePickerResult(currentActivity, permissionHandler, 0,
                            MainActivity.PERMISSIONLOCATION);
                } else {
                    // No rationale after a denial means asking again will not bring up the system
                    // prompt, so the dialog points the user to the settings screen instead.
                    Log.i("GPSLocationManager","checkSelfPermission fail: never requestPermission!");
                    // The title stays empty for every language, so the dialog shows no title text.
                    String title = "";
                    String message = "";
                    String positiveText = "";
                    String negativeText = "";
                    // 根据当前选择的语言设置权限提示文案
                    String langCode = params.getString("langCode");
                    if ("CN".equals(langCode)) {
                        message = "請於「設定」內允許BNU存取您的位置權限。";
                        positiveText = "設定";
                        negativeText = "拒絕";
                    } else if ("PT".equals(langCode)) {
                        message = "Permita-nos aceder à localização do seu dispositivo através das Definições";
                        positiveText = "Definições";
                        negativeText = "Não Permite";
                    } else {
                        message = "Please allow BNU to access your device’s location via settings.";
                        positiveText = "Settings";
                        negativeText = "Don’t Allow";
                    }
                    showPermissionDeniedDialog(currentActivity, title, message, positiveText, negativeText);
                }
            } else {
                Log.i("GPSLocationManager","page open AlxLocation GPS");
                // 所需权限已授予
                AlxLocationManager.onCreateGPS(currentActivity.getApplication());
            }
        }

    }

    /**
     * Bound to the main looper so PermissionActivity's reply is handled on the UI thread; the
     * message's contents are not read.
     */
    private Handler permissionHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Log.i("AlxLocation:","page permissionHandler open AlxLocation GPS");
            AlxLocationManager.onCreateGPS(mContext.getCurrentActivity().getApplication());
        }
    };

    /**
     * The negative button has no listener and only dismisses. Neither button settles mPromise, so
     * the JS promise stays pending either way.
     */
    private void showPermissionDeniedDialog(Activity currentActivity, String title, String message, String positiveText, String negativeText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 跳转到应用设置页面，让用户手动授予权限
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The details-settings action needs the target app as a package: URI,
                        // built here from the activity's own package name.
                        intent.setData(Uri.fromParts("package", currentActivity.getPackageName(), null));
                        currentActivity.startActivity(intent);
                    }
                })
                .setNegativeButton(negativeText, null)
                .show();
    }

    @Override
    public String getName() {
        // Must match the name JS uses to look this module up among the native modules.
        return "ETAppInfoModule";
    }

    /**
     * Returns the locality of the geocoder's match, or an empty string on an I/O error, no match,
     * or a missing city or country. Only one result is requested. The Context parameter shadows
     * the field of the same name; getLocationInfo passes that same field.
     */
    public String getAddress(double lat, double lon, Context mContext) {
        String fullAdd = "";
        Geocoder geocoder = new Geocoder(mContext);
        List<Address> lstAddress = null;
        try {
            lstAddress = geocoder.getFromLocation(lat, lon, 1);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (lstAddress != null && lstAddress.size() > 0) {
            for (int x = 0; x < lstAddress.size(); x++) {
                Address add = lstAddress.get(0);
                String country = add.getCountryName();
                String countryCode = add.getCountryCode();
                String state = add.getAdminArea();
                String city = add.getLocality();
                if (city != null && country != null) {
                    Log.i("getAddress:",country + "-"+countryCode + "-"+state + "-"+ city);
                    fullAdd += city;
                }
            }
        }
        return fullAdd;
    }

    // 调用该方法去AlxLocationManager.stopGPS();
    @ReactMethod
    public void returnJS(String longitude, String latitude) {
        // Resolves with the longitude argument and stops GPS only while a request is pending, so
        // GPS started by the permission handler keeps running if no promise is stored.
        if (mPromise != null) {
            mPromise.resolve(longitude);
            mPromise = null;
            AlxLocationManager.stopGPS();
        }
    }


    /**
     * gov payment jump back
     */
    @ReactMethod
    void govPaymentReturn(ReadableMap params, Promise promise){
        Log.i("Location","govPaymentReturn start!");
        try{
            mPromise = promise;
            // Params become query parameters on the fixed deep link, e.g. {a:"1", b:"x y"} gives
            // base?a=1&b=x%20y, with pairs in HashMap iteration order.
            HashMap map = params.toHashMap();
            String url = "bocaassdk://COMPAY";
            url = parseUrl(map,url);
            Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
            // NEW_TASK is required because the launch goes through the application context, not an
            // activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
            // With no current activity this throws after the link has already opened, and the
            // catch then rejects.
            mContext.getCurrentActivity().finish();
            mPromise.resolve("Success Return");
        }catch (Exception e){
            // Any failure, including no app handling the URL, rejects with code ERM0001 and the
            // exception text appended.
            mPromise.reject("ERM0001","Fail Return"+e);
        }
    }


    /**
     * 构造链接地址
     * @param params 参数集合
     * @param url 要构造的url
     */
    private String parseUrl(HashMap params, String url){
        // A null map returns the base unchanged, and so does an empty one, because urlParams stays
        // null and no '?' is added; the first pair gets '?', each later pair '&'.
        if(params != null){
            StringBuffer urlParams = null;
            Set set = params.keySet();

            for (Object aSet : set) {
                String key = NetUtils.null2Empty(aSet);
                Object value = params.get(key);
                value = NetUtils.null2Empty(value);
                if (urlParams == null) {
                    urlParams = new StringBuffer();
                    urlParams.append("?");
                } else {
                    urlParams.append("&");
                }
                // Encoded, so a separator or space in a name or value reaches the app unchanged.
                urlParams.append(Uri.encode(key)).append("=").append(Uri.encode(value.toString()));
            }
            if (urlParams != null) {
                url += urlParams.toString();
            }

        }
        return url;
    }

}
