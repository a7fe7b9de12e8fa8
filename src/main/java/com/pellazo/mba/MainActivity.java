/*
 * Hosts the React Native app and turns the URI of a launching intent into a map sent to JavaScript
 * as a "SchemeAppUrl" event. getScheme runs formatSchemeUri at once if a React context exists, or
 * from a listener once one is initialized. onCreate and onResume each parse the current intent and
 * then replace it with an empty one, so the same URI is not sent twice. The static inActFlag, set
 * by formatSchemeUri, decides whether onPause kills the app's processes and whether onResume
 * parses again. An UpdateCompleteReceiver is registered between onResume and onPause and reaches
 * this activity through the static instance.
 */
package com.pellazo.mba;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import cn.finalteam.okhttpfinal.OkHttpFinal;
import cn.finalteam.okhttpfinal.OkHttpFinalConfiguration;

import com.pellazo.app.module.ETComModule.ETAppInfo.LocationAlx.AlxLocationManager;
import com.pellazo.app.module.ETComModule.ETEventEmitter.ETSchemeManager;
import com.pellazo.app.receiver.UpdateCompleteReceiver;
import com.pellazo.app.utils.NetUtils;
import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.defaults.DefaultReactActivityDelegate;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.devio.rn.splashscreen.SplashScreen;

public class MainActivity extends ReactActivity {

  /**
   * Set in onCreate and read by reCreateApp and getInstance, so those must not be called before
   * the first onCreate.
   */
  private static MainActivity instance = null;
  public static final String[] PERMISSIONLOCATION = {
          Manifest.permission.ACCESS_FINE_LOCATION,
          Manifest.permission.ACCESS_COARSE_LOCATION
  };
  /**
   * Static, so it keeps its value across recreate() and is shared by every instance of this
   * activity.
   */
  private static String inActFlag = "APP";//"APP" 或 "scheme"
  /**
   * Holds a receiver only between onResume and onPause; each resume builds and registers a fresh
   * one.
   */
  private UpdateCompleteReceiver updateCompleteReceiver;


  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "mobileApp";
  }

  /**
   * Returns the instance of the {@link ReactActivityDelegate}. There the RootView is created and
   * you can specify the renderer you wish to use - the new renderer (Fabric) or the old renderer
   * (Paper).
   */
  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    return new DefaultReactActivityDelegate(
        this,
        getMainComponentName(),
        // If you opted-in for the New Architecture, we enable the Fabric Renderer.
        DefaultNewArchitectureEntryPoint.getFabricEnabled(),
        // If you opted-in for the New Architecture, we enable Concurrent React (i.e. React 18).
        DefaultNewArchitectureEntryPoint.getConcurrentReactEnabled());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    SplashScreen.show(this);
    // Passing null instead of savedInstanceState means the superclass sees no saved state to
    // restore.
    super.onCreate(null);
    // Must be set before the update receiver can call reCreateApp.
    instance = this;

    //scheme解析
    getScheme(this.getIntent());
    // Parsed once: the onResume that follows finds an empty intent.
    setIntent(new Intent());

    // Builds the HTTP client configuration with default builder settings and initializes the
    // shared client on each onCreate.
    OkHttpFinalConfiguration.Builder builder = new OkHttpFinalConfiguration.Builder();
    OkHttpFinalConfiguration config = builder.build();
    OkHttpFinal.getInstance().init(config);
  }


  @Override
  protected void onStart() {
    super.onStart();
    //检查位置权限
    if (ActivityCompat.checkSelfPermission(getApplication(), PERMISSIONLOCATION[0]) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getApplication(), PERMISSIONLOCATION[1]) != PackageManager.PERMISSION_GRANTED) {
      // Logs only when neither fine nor coarse location is granted; no permission is requested
      // here.
      Log.i("GPSLocationManager", "checkSelfPermission fail!");
    }

  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Stores the new intent so that the onResume that follows reads it through getIntent.
    setIntent(intent);
    Log.i("MainActivity", "onNewIntent start!");
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Rebroadcasts each configuration change as an intent with the action
    // "onConfigurationChanged", with the Configuration in the extra "newConfig".
    Intent i = new Intent("onConfigurationChanged");
    i.putExtra("newConfig", newConfig);
    this.sendBroadcast(i);
  }

  public static ReactActivity getInstance() {
    return instance;
  }

  public static void reCreateApp() {
    // Clears the React host before recreating, so the recreated activity gets a new React
    // instance.
    instance.getReactNativeHost().clear();
    instance.recreate();// 调用recreate()方法重新创建整个Activity
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Balances the registration made in onResume.
    unregisterReceiver(updateCompleteReceiver);
    updateCompleteReceiver =null;
    Log.i("MainActivity", "onPause start!");
    //判断是否是app2scheme跳转
    if(!inActFlag.equals("APP")){
      // Any flag other than "APP" (set to "scheme" for a launch with a non-GOVMO scheme) ends the
      // app's processes whenever the activity pauses.
      killAppProcess();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    Log.i("MainActivity", "onResume start!");
    updateCompleteReceiver = new UpdateCompleteReceiver();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // On O and later the filter is registered with the not-exported flag; older versions use the
      // two-argument form.
      registerReceiver(updateCompleteReceiver, new IntentFilter("update_completed"),Context.RECEIVER_NOT_EXPORTED);
    }else{
      registerReceiver(updateCompleteReceiver, new IntentFilter("update_completed"));
    }

    if (inActFlag.equals("APP")) {
      // Only while the flag is "APP": stores and parses the current intent, then clears it so a
      // later resume finds no scheme or data and sends nothing.
      onNewIntent(this.getIntent());
      getScheme(this.getIntent());
      // 清空之前存储的Intent
      setIntent(new Intent());
    }

  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Clears the React host and stops location updates when the activity is destroyed.
    instance.getReactNativeHost().clear();
    AlxLocationManager.stopGPS();
    Log.i("MainActivity", "onDestroy start!");
  }

  private void getScheme(Intent initIntent){
    ReactInstanceManager instanceManager = this.getReactNativeHost().getReactInstanceManager();
    // Without a React context the event could not reach JavaScript yet, so parsing waits for the
    // initialized callback.
    if (instanceManager.getCurrentReactContext() == null) {
      instanceManager.addReactInstanceEventListener(new ReactInstanceManager.ReactInstanceEventListener() {
        @Override
        public void onReactContextInitialized(ReactContext context) {
          formatSchemeUri(initIntent);
        }
      });
    } else {
      formatSchemeUri(initIntent);
    }
  }

  private void formatSchemeUri(Intent initIntent){
    String scheme = initIntent.getScheme();
    Uri uri = initIntent.getData();
    System.out.println("scheme:" + scheme);
    // Any non-null scheme marks the launch as "scheme"; a GOVMO or govmo host below resets it to
    // "APP".
    if(scheme != null){inActFlag="scheme";}
    if (uri != null) {
      String host = uri.getHost();
      String dataString = initIntent.getDataString();
      String path = uri.getPath();
      String encodedPath = uri.getEncodedPath();
      String queryString = uri.getQuery();
      String paramString = NetUtils.null2Empty(queryString);

      System.out.println("host:" + host);
      System.out.println("dataString:" + dataString);
      System.out.println("path:" + path);
      System.out.println("path1:" + encodedPath);
      System.out.println("queryString:" + paramString);
      final WritableMap msg = Arguments.createMap();
      // An empty or missing host is sent as the literal string "null".
      if (host != null && !host.isEmpty()) {
           msg.putString("fromApp",host);
           if("GOVMO".equals(host)||"govmo".equals(host)){
             inActFlag="APP";
           }
      } else {
        msg.putString("fromApp","null");
      }

      if (!paramString.isEmpty()) {
        msg.putString("paramString", paramString);
      }

      // 解析查询参数
      Set<String> queryParameterNames = uri.getQueryParameterNames();
      for (String key : queryParameterNames) {
        String value = uri.getQueryParameter(key);
        if(!key.isEmpty()) {
          msg.putString(key, value);
        }
      }

      if("GOVMO".equals(host)||"govmo".equals(host)){
        // GOVMO and govmo hosts are sent at once.
        ETSchemeManager.sendEventWithName("SchemeAppUrl", msg);
      }else{
        // Other hosts are sent 3500 ms later on a Timer thread, which cancels itself in run so the
        // timer does no further work after its single send.
        Timer timerOut = new Timer();
        TimerTask timeOutTask = new TimerTask() {
          public void run() {
            timerOut.cancel();
            ETSchemeManager.sendEventWithName("SchemeAppUrl", msg);
          }
        };
        timerOut.schedule(timeOutTask, 3500);// 延迟发送
      }

    }
  }

  public void killAppProcess() {
    // 获取当前应用上下文
    ReactInstanceManager instanceManager = this.getReactNativeHost().getReactInstanceManager();
    // Like getScheme, waits for a React context, because the ActivityManager is taken from that
    // context.
    if (instanceManager.getCurrentReactContext() == null) {
      instanceManager.addReactInstanceEventListener(new ReactInstanceManager.ReactInstanceEventListener() {
        @Override
        public void onReactContextInitialized(ReactContext context) {
          ReactApplicationContext reactContext = (ReactApplicationContext) context;
          ActivityManager am = (ActivityManager) reactContext.getSystemService(Context.ACTIVITY_SERVICE);
          killAppProcessByManager(am);
        }
      });
    } else {
      ReactApplicationContext reactContext = (ReactApplicationContext) instanceManager.getCurrentReactContext();
      ActivityManager am = (ActivityManager) reactContext.getSystemService(Context.ACTIVITY_SERVICE);
      killAppProcessByManager(am);
    }
  }

  public void killAppProcessByManager(ActivityManager am){
    // Kills each listed process other than this one, then this process; System.exit follows.
    for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
      if (info.pid != android.os.Process.myPid()) {
        android.os.Process.killProcess(info.pid);
      }
    }
    android.os.Process.killProcess(android.os.Process.myPid());
    System.exit(0);
}

  /**
   * Each message handled on the main thread starts GPS and schedules stopGPS 10000 ms (10 s)
   * later.
   */
  private Handler permissionHandler = new Handler(Looper.getMainLooper()) {
    @Override
    public void handleMessage(Message msg) {
      Log.i("AlxLocation:", "permissionHandler start GPS");
      AlxLocationManager.onCreateGPS(getApplication());
      new Timer().schedule(new TimerTask() {
        @Override
        public void run() {
          AlxLocationManager.stopGPS();
        }
      }, 10000);
    }
  };

}
