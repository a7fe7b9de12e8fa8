/*
 * Callback contract that GPSLocation calls with each fix, the raw provider status, and the mapped
 * GPSProviderStatus codes.
 */
package com.pellazo.app.module.ETComModule.ETAppInfo.Location;

import android.location.Location;
import android.os.Bundle;

public interface GPSLocationListener {
    public void UpdateLocation(Location location);
    public void UpdateStatus(String provider, int status, Bundle extras);
    public void UpdateGPSProviderStatus(int gpsStatus);
}
