package com.pellazo.app.utils;

public class NetUtils {

    /**
     * "" for null, else the object's text.
     */
    public static String null2Empty(Object value) {
        return value == null ? "" : value.toString();
    }
}
