/*
 * Device fields read from android.os.Build when an instance is created; sw, sh and av start empty,
 * packagename and flavorId null, and avc 0.
 */
package com.example.pgbleex.webapi.util;

import android.os.Build;

public class DeviceDetails {

    public String mb = Build.MANUFACTURER;//Make

    public String mmn = Build.MODEL;//Model number

    public String sw ="";

    public String sh="";

    public String av = "";

    public String p = "Android";//Platform

    public String pv = Build.VERSION.RELEASE;//Platform version

    public String packagename;

    public int avc;

    public String flavorId;

}
