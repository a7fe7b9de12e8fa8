package com.pellazo.app.module.ETComModule.ETAppInfo.LocationAlx;

/**
 * The last fix AlxLocationManager received; 0, 0 until the first one.
 */
public class MyLocation {
    private static final MyLocation instance = new MyLocation();

    public double latitude;
    public double longitude;

    public static MyLocation getInstance() {
        return instance;
    }
}
