/*
 * Native helpers for JS under the name SysSettings. They open the system settings screen, store a
 * value in shared preferences, report the API level, set or clear FLAG_SECURE on the current
 * window, and copy a downloaded file out of app storage. There are three copy routes: handing
 * orgFilePath and fileName to SaveFileWithSAF, writing into a document created through
 * DocumentsContract, or inserting a MediaStore Downloads entry. Every method except
 * goToSettingPage answers through a callback, mostly with a boolean.
 */
package com.pellazo.app.module;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.pellazo.app.activity.SaveFileWithSAF;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

public class SysSettings extends ReactContextBaseJavaModule {
    public SysSettings(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext=reactContext;
    }

    private ReactApplicationContext mContext;

    public String WRITE_REQUEST_CODE = "0";

    @Override
    public String getName() {
        return "SysSettings";
    }

    @ReactMethod
    public void goToSettingPage(){
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        System.out.println(intent.getScheme());
        // Needs a current Activity, because the settings intent is launched from it.
        getReactApplicationContext().getCurrentActivity().startActivity(intent);
    }

    @ReactMethod
    public void saveKeyVal(ReadableMap map,final Callback callback){
        String hotfixLatestVersionName=map.getDynamic("hotfixLatestVersionName").asString();
        // The value is stored under hotfixLatestVersionName in the nativeCheckVersion preferences
        // file. commit writes before returning, so a read made after the callback gets true
        // already sees the new value.
        SharedPreferences preferences = getReactApplicationContext().getSharedPreferences("nativeCheckVersion", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("hotfixLatestVersionName",hotfixLatestVersionName);
        editor.commit();
        Log.i("TAG","hotfixLatestVersionName: " + hotfixLatestVersionName);
        callback.invoke(true);
    }


    @ReactMethod
    public void copyFetchFileToDownload(ReadableMap map,final Callback callback){
        String orgFilePath=map.getString("orgFilePath");
        String fileName=map.getString("fileName");
        Activity activity = getReactApplicationContext().getCurrentActivity();
        File file= new File(orgFilePath.replace("file://","")+"/"+fileName);
        Intent intent=new Intent(activity, SaveFileWithSAF.class);
        intent.putExtra("orgFilePath", orgFilePath);
        intent.putExtra("fileName", fileName);
        // SaveFileWithSAF does the copying. startActivityForResult with request code 0 returns at
        // once, so true here only means that the activity was launched.
        getReactApplicationContext().startActivityForResult(intent,0,null);
        callback.invoke(true);
    }


    @ReactMethod
    public void getAndroidVersion(final Callback callback){
        // For example, an Android 13 device reports 33.
        callback.invoke(Build.VERSION.SDK_INT);
    }


    @ReactMethod
    public void copyFileToSafFolder(ReadableMap map,final Callback callback){
        String orgFilePath=map.getString("orgFilePath");
        String fileName=map.getString("fileName");
        Activity activity = getReactApplicationContext().getCurrentActivity();
        File file= new File(orgFilePath.replace("file://","")+"/"+fileName);
        // The authority is the package name plus .docViewer_provider. It must match a FileProvider
        // declared for the app, or getUriForFile throws. The resulting content URI becomes the
        // parent passed to createDocument.
        Uri uri = FileProvider.getUriForFile(activity, getReactApplicationContext().getPackageName() + ".docViewer_provider", file);
        Log.i("copyFileToSafFolder:",uri.toString());
        Uri fileUri=null;
        try {
            // The new document is typed application/pdf whatever its content. If it cannot be
            // created, the callback gets false: from API 26 the failure comes as a RuntimeException.
            fileUri = DocumentsContract.createDocument(getReactApplicationContext().getContentResolver(), uri, "application/pdf", fileName);
        } catch (FileNotFoundException | RuntimeException e) {
            e.printStackTrace();
            callback.invoke(false);
            return;
        }
        FileInputStream inputStream;
        OutputStream outputStream;
        try {
            inputStream = new FileInputStream(file);
            // Mode "w" opens the newly created document for writing.
            outputStream = getReactApplicationContext().getContentResolver().openOutputStream(fileUri, "w");
            int c;
            byte[] buffer = new byte[1024];

            // The file is copied in chunks of up to 1024 bytes. For example, a 2500-byte file is
            // copied as 1024, 1024 and then 452 bytes, and the next read returns -1, which ends
            // the loop.
            while ((c = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, c);
            }
            inputStream.close();
            outputStream.flush();
            outputStream.close();
            // true is sent only after both streams close. I/O failures below are logged and get false.
            callback.invoke(true);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            callback.invoke(false);
        } catch (IOException e) {
            e.printStackTrace();
            callback.invoke(false);
        }
    }


    @ReactMethod
    public void copyFetchToDownload(ReadableMap map,final Callback callback){
        String orgFilePath=map.getString("orgFilePath");
        String fileName=map.getString("fileName");
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf");
        values.put(MediaStore.MediaColumns.TITLE, fileName);
        ContentResolver contentResolver = getReactApplicationContext().getContentResolver();
        // MediaStore.Downloads exists only from API 29. insert returns null when the entry cannot
        // be created, and then no output stream is opened and copied stays false.
        Uri uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        FileInputStream inputStream = null;
        OutputStream outputStream = null;
        boolean copied = false;
        try {
            inputStream = new FileInputStream(new File(orgFilePath));
            if (uri != null) {
                outputStream = contentResolver.openOutputStream(uri);
            }
            if (outputStream != null) {
                byte[] buffer = new byte[4096];
                int bytesRead;
                // Copies in 4096-byte chunks until read returns -1. copied is set only after the
                // last chunk has been written.
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                copied = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
            // A failed close on the input is ignored, but a failed close on the output sets copied
            // back to false, because the written data may not be complete.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    copied = false;
                }
            }
        }
        // true once the file is written and closed; false when nothing could be copied.
        callback.invoke(copied);
    }




    @ReactMethod
    public void setAndroidScreenCapture(ReadableMap map,final Callback callback){
        // With no current Activity there is no window to change, so the callback gets false and
        // nothing is scheduled.
        if (mContext.getCurrentActivity() == null) {
            callback.invoke(false);
            return;
        }
        String optType=map.getString("type");
        // Only the exact string "disable" sets FLAG_SECURE, which keeps the window out of
        // screenshots and screen recordings. Any other type value clears the flag.
        if("disable".equals(optType)){
            // Window flags must be changed on the UI thread, so the change is posted there. Inside
            // run, the Activity is looked up again and may differ from the one checked above.
            mContext.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mContext.getCurrentActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);
                }
            });
        }else{
            mContext.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mContext.getCurrentActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }
            });
        }
        // true is sent before the posted change has run, so it only confirms that the change was
        // scheduled.
        callback.invoke(true);
    }



}
