/*
 * Starts ETContactViewActivity with the caller's langCode and keeps the JS promise so returnJS can
 * resolve it later with a code. getContact stores the promise, runs a full contacts read through
 * ETContactsProvider on the calling thread, and then launches the activity. Nothing settles the
 * promise until returnJS is called.
 */
package com.pellazo.app.module.ETContact;

import android.content.ContentResolver;
import android.content.Intent;

import com.pellazo.app.module.ETContact.ui.ETContactViewActivity;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import javax.annotation.Nonnull;

public class ETContactModule extends ReactContextBaseJavaModule {

    private Promise mPromise;
    private final ReactContext context;
    public  ETContactModule(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
    }

    @ReactMethod
    public void getContact(ReadableMap params, final Promise promise){
        this.mPromise = promise;
        String langCode  = params.getString("langCode");
        Intent intent = new Intent(this.context, ETContactViewActivity.class);
        // Needed because the activity is started from the application context rather than from an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("langCode", langCode);
        ReactApplicationContext ctx = getReactApplicationContext();
        ContentResolver contentResolver = ctx.getContentResolver();
        ETContactsProvider contactsProvider = new ETContactsProvider(contentResolver);
        // Runs a synchronous query over the contacts Data table before the activity starts; the
        // ContentResolver query needs the contacts read permission granted, or it throws.
        contactsProvider.getContacts();
        ctx.startActivity(intent);
    }

    @ReactMethod
    public void returnJS(String code, String msg) {
        // Only code reaches JavaScript; msg is not passed on.
        this.mPromise.resolve(code);
    }

    @Nonnull
    @Override
    public String getName() { return "ETContactModule"; }

}
