/*
 * Keeps one static location registration at a time. onCreateGPS replaces any earlier registration,
 * and the listener it registers writes the latitude and longitude of every update into the
 * MyLocation singleton. That value stays after stopGPS. Both methods are synchronized on the
 * class, so a start and a stop never interleave.
 */
package com.pellazo.app.module.ETComModule.ETAppInfo.LocationAlx;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.pellazo.app.module.ETComModule.ETAppInfo.Location.GPSLocation;
import com.pellazo.app.module.ETComModule.ETAppInfo.Location.GPSLocationListener;

/**
 * Starts location updates from the enabled GPS and network providers and keeps each fix in
 * MyLocation until stopGPS. The caller must hold the location permission.
 */
public class AlxLocationManager {
    private static final String TAG = "AlxLocation:";
    private static final long MIN_TIME_MILLIS = 1000;

    private static LocationManager locationManager;
    private static GPSLocation gpsLocation;

    public static synchronized void onCreateGPS(Context context) {
        // Removing the previous listener first keeps a second call from doubling the updates.
        stopGPS();
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        gpsLocation = new GPSLocation(new GPSLocationListener() {
            @Override
            public void UpdateLocation(Location location) {
                MyLocation.getInstance().latitude = location.getLatitude();
                MyLocation.getInstance().longitude = location.getLongitude();
                Log.i(TAG, "UpdateLocation " + location.getProvider());
            }

            @Override
            public void UpdateStatus(String provider, int status, Bundle extras) {
            }

            @Override
            public void UpdateGPSProviderStatus(int gpsStatus) {
                Log.i(TAG, "UpdateGPSProviderStatus " + gpsStatus);
            }
        });
        // Providers that are switched off are skipped. With neither provider enabled no updates
        // are requested, and MyLocation keeps its old value.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                // A minimum distance of 0 with MIN_TIME_MILLIS asks for an update about every
                // second, however little the device moves. Callbacks run on the main looper, so
                // the calling thread needs no looper of its own.
                locationManager.requestLocationUpdates(provider, MIN_TIME_MILLIS, 0, gpsLocation, Looper.getMainLooper());
            }
        }
    }

    public static synchronized void stopGPS() {
        if (locationManager != null && gpsLocation != null) {
            locationManager.removeUpdates(gpsLocation);
        }
        // Clearing the listener makes a second stopGPS call do nothing.
        gpsLocation = null;
    }
}
