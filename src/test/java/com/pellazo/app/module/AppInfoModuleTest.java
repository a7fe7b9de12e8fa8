/*
 * Drives ETAppInfoModule under Robolectric the way JavaScript would, with a plain Activity as the
 * current activity and GPS as the only enabled provider. Location tests feed positions through the
 * shadow location manager and read them back from MyLocation, checking when updates stop. Other
 * tests check the settings dialog, the brightness calls (which leave a pending location promise
 * alone) and the private payment-return method, reached by reflection.
 */
package com.pellazo.app.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.facebook.react.bridge.JavaOnlyMap;
import com.pellazo.app.module.ETComModule.ETAppInfo.ETAppInfoModule;
import com.pellazo.app.module.ETComModule.ETAppInfo.LocationAlx.MyLocation;
import com.pellazo.mba.MainActivity;
import com.pellazo.testing.ReactTesting;
import com.pellazo.testing.ReactTesting.TestPromise;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Location, screen brightness and the government payment return of ETAppInfoModule.
 */
@RunWith(RobolectricTestRunner.class)
public class AppInfoModuleTest {
    private Activity activity;
    private ETAppInfoModule appInfo;
    private ShadowLocationManager locations;

    @Before
    public void setUp() {
        // setup() runs the activity through create, start and resume, so it can show dialogs and
        // start activities.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The module is looked up by name in a React context whose current activity is this one.
        appInfo = ReactTesting.module(ReactTesting.contextWith(activity), "ETAppInfoModule");
        locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        // Only GPS is enabled, so every position in these tests comes from that provider.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Location callbacks are posted to the main looper; idling it runs them before the caller
     * reads MyLocation.
     */
    private void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        locations.simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device's geocoder knows one place. */
    @Implements(Geocoder.class)
    public static class KnownPlaceGeocoder {
        /**
         * Static, so a value set in one test stays for later tests that use this shadow; the empty
         * default means no address is known.
         */
        static List<Address> addresses = Collections.emptyList();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return addresses;
        }
    }

    @Test
    @Config(shadows = KnownPlaceGeocoder.class)
    public void locationUpdatesLandInMyLocationUntilReturnJs() throws Exception {
        // With the permission granted, an MBA request gets live updates, and its promise stays
        // open.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MainActivity.PERMISSIONLOCATION);
        TestPromise pending = new TestPromise();
        appInfo.getLocationInfo(JavaOnlyMap.of("user", "MBA", "langCode", "EN"), pending.promise);
        fix(22.19, 113.54);
        assertEquals(22.19, MyLocation.getInstance().latitude, 1e-9);

        // returnJS resolves the waiting promise with its first argument and ends the updates, so
        // the later position at 1, 2 leaves latitude at 22.19.
        appInfo.returnJS("113.54", "22.19");
        assertEquals("113.54", pending.value);
        fix(1, 2);
        assertEquals("updates stopped", 22.19, MyLocation.getInstance().latitude, 1e-9);

        // BNUPay with the permission: GPS runs until returnJS
        TestPromise bnuPayGps = new TestPromise();
        appInfo.getLocationInfo(JavaOnlyMap.of("user", "BNUPay", "langCode", "EN"), bnuPayGps.promise);
        // Checked before any position arrives, so this promise waits for returnJS, not for the
        // first location.
        assertFalse(bnuPayGps.settled);
        fix(22.19, 113.54);
        appInfo.returnJS("113.54", "22.19");
        assertEquals("113.54", bnuPayGps.value);

        // BNUPay without it: the cached coordinates at once
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(MainActivity.PERMISSIONLOCATION);
        Address macau = new Address(Locale.ENGLISH);
        macau.setLocality("Macau");
        macau.setCountryName("China");
        // The geocoder now answers with one address, whose locality becomes the city in the reply.
        KnownPlaceGeocoder.addresses = Collections.singletonList(macau);
        TestPromise bnuPay = new TestPromise();
        // Without the permission the promise resolves at once. The reply is a JSON string built
        // from MyLocation's cached 22.19, 113.54 and the provider label AlxLocation.
        appInfo.getLocationInfo(JavaOnlyMap.of("user", "BNUPay", "langCode", "EN"), bnuPay.promise);
        JSONObject answer = new JSONObject((String) bnuPay.value);
        assertEquals("22.19", answer.getString("latitude"));
        assertEquals("113.54", answer.getString("longitude"));
        assertEquals("AlxLocation", answer.getString("provider"));
        assertEquals("Macau", answer.getString("city"));
    }

    @Test
    public void mainActivityStopsLocationUpdatesWhenDestroyed() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MainActivity.PERMISSIONLOCATION);
        // setup() runs MainActivity through resume; pause, stop and destroy below run its
        // teardown.
        ActivityController<MainActivity> mainActivity = Robolectric.buildActivity(MainActivity.class).setup();
        ETAppInfoModule module = ReactTesting.module(ReactTesting.contextWith(mainActivity.get()), "ETAppInfoModule");
        module.getLocationInfo(JavaOnlyMap.of("user", "MBA", "langCode", "EN"), new TestPromise().promise);
        fix(10, 20);
        // After destroy, the position at 30, 40 must not reach MyLocation, so latitude stays 10.
        mainActivity.pause().stop().destroy();
        fix(30, 40);
        assertEquals(10, MyLocation.getInstance().latitude, 1e-9);
    }

    @Test
    public void locationDeniedForGoodShowsTheDialogThatOpensThisAppsSettings() {
        // No permission is granted in this test, so the PT request ends in the Portuguese settings
        // dialog.
        appInfo.getLocationInfo(JavaOnlyMap.of("user", "MBA", "langCode", "PT"), new TestPromise().promise);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permita-nos aceder à localização do seu dispositivo através das Definições",
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main thread before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.pellazo.mba"), settings.getData());
    }

    @Test
    public void brightnessIsReadFromTheSystemAndSetOnTheWindow() {
        // A raw system value, 128 on the 0 to 255 scale; getWindowsBrightness returns it unchanged
        // as a float.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        TestPromise brightness = new TestPromise();
        appInfo.getWindowsBrightness(brightness.promise);
        assertEquals(128f, brightness.value);

        TestPromise location = new TestPromise();
        appInfo.getLocationInfo(JavaOnlyMap.of("user", "MBA", "langCode", "EN"), location.promise);
        TestPromise set = new TestPromise();
        // The brightness arrives as the string "0.5" and is set on the window as the float 0.5, on
        // the 0 to 1 scale of screenBrightness.
        appInfo.setWindowsBrightness(JavaOnlyMap.of("brightness", "0.5"), set.promise);
        assertEquals(0.5f, activity.getWindow().getAttributes().screenBrightness, 0f);
        assertEquals(true, set.value);
        appInfo.getWindowsBrightness(new TestPromise().promise);
        // the location promise still waits for returnJS
        assertFalse(location.settled);
        // returnJS still finds the location promise and resolves it.
        appInfo.returnJS("113.54", "22.19");
        assertEquals("113.54", location.value);
    }

    @Test
    public void govPaymentReturnOpensThePaymentAppWithTheParameters() throws Exception {
        TestPromise promise = new TestPromise();
        // govPaymentReturn is private, so it is fetched by reflection with its exact parameter
        // types and made accessible.
        java.lang.reflect.Method govPaymentReturn = ETAppInfoModule.class.getDeclaredMethod("govPaymentReturn",
                com.facebook.react.bridge.ReadableMap.class, com.facebook.react.bridge.Promise.class);
        govPaymentReturn.setAccessible(true);
        // A value with spaces and & checks that each parameter is encoded and reads back unchanged
        // from the URI.
        govPaymentReturn.invoke(appInfo, JavaOnlyMap.of("a", "1 & 2", "b", "2"), promise.promise);

        // The application shadow records the start, and the scheme and host must be the payment
        // app's.
        Uri started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData();
        assertEquals("bocaassdk", started.getScheme());
        assertEquals("COMPAY", started.getHost());
        assertEquals("1 & 2", started.getQueryParameter("a"));
        assertEquals("2", started.getQueryParameter("b"));
        // The current activity is finished after the hand-off, and the promise resolves with a
        // fixed success text.
        assertTrue(activity.isFinishing());
        assertEquals("Success Return", promise.value);

        TestPromise noActivity = new TestPromise();
        // With no current activity the call rejects with code ERM0001 and resolves nothing.
        govPaymentReturn.invoke(ReactTesting.module(ReactTesting.contextWith(null), "ETAppInfoModule"),
                JavaOnlyMap.of("a", "1"), noActivity.promise);
        assertEquals("ERM0001", noActivity.rejectCode);
        assertFalse(noActivity.value != null);
    }
}
