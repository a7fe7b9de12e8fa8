/*
 * Integer codes passed to UpdateGPSProviderStatus: enable and disable events map to 0 and 1,
 * status changes to 2 through 4.
 */
package com.pellazo.app.module.ETComModule.ETAppInfo.Location;

public class GPSProviderStatus {
    public static final int GPS_ENABLED = 0;
    public static final int GPS_DISABLED = 1;
    public static final int GPS_OUT_OF_SERVICE = 2;
    public static final int GPS_TEMPORARILY_UNAVAILABLE = 3;
    public static final int GPS_AVAILABLE = 4;
}
