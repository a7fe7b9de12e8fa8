/*
 * Adapts the platform LocationListener callbacks to the GPSLocationListener interface, forwarding
 * each fix and turning provider status and enable or disable events into GPSProviderStatus codes.
 * Every callback goes to the one listener given to the constructor, on whatever thread the
 * LocationManager delivers to.
 */
package com.pellazo.app.module.ETComModule.ETAppInfo.Location;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;

public class GPSLocation implements LocationListener {
    private GPSLocationListener mGpsLocationListener;

    public GPSLocation(GPSLocationListener gpsLocationListener) {
        this.mGpsLocationListener = gpsLocationListener;
    }

    @Override
    public void onLocationChanged(Location location) {
        // A null fix is dropped, so UpdateLocation never receives null.
        if(location != null){
            mGpsLocationListener.UpdateLocation(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // The raw status is passed on first for every event, then a mapped code for the three
        // known values; any other status produces no second callback.
        mGpsLocationListener.UpdateStatus(provider, status, extras);
        switch (status) {
            // GPS状态为可见时
            case LocationProvider.AVAILABLE:
                // 当前GPS状态为可见状态
                mGpsLocationListener.UpdateGPSProviderStatus(GPSProviderStatus.GPS_AVAILABLE);
                break;
            // GPS状态为服务区外时
            case LocationProvider.OUT_OF_SERVICE:
                // 当前GPS状态为服务区外状态
                mGpsLocationListener.UpdateGPSProviderStatus(GPSProviderStatus.GPS_OUT_OF_SERVICE);
                break;
            // GPS状态为暂停服务时
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                // 当前GPS状态为暂停服务状态
                mGpsLocationListener.UpdateGPSProviderStatus(GPSProviderStatus.GPS_TEMPORARILY_UNAVAILABLE);
                break;
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        // The provider name is ignored, so enable and disable events are reported as GPS whatever
        // provider this listener is registered for.
        mGpsLocationListener.UpdateGPSProviderStatus(GPSProviderStatus.GPS_ENABLED);
    }

    @Override
    public void onProviderDisabled(String provider) {
        mGpsLocationListener.UpdateGPSProviderStatus(GPSProviderStatus.GPS_DISABLED);
    }
}
