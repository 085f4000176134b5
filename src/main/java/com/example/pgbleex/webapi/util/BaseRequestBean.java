/*
 * A request base that fills deviceDetails from stored preferences when constructed, so it needs a
 * Context.
 */
package com.example.pgbleex.webapi.util;

import android.content.Context;

import com.example.pgbleex.util.MyApp;

public class BaseRequestBean {
    public DeviceDetails deviceDetails;

    public BaseRequestBean(Context context) {
        deviceDetails =  MyApp.Preferences.getDeviceDetails(context);
    }
}
