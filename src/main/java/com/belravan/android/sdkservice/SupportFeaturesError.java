/*
 * Holds int result codes for feature-support checks, where 0 means supported and each negative
 * value names a reason for refusal.
 */
package com.belravan.android.sdkservice;

public class SupportFeaturesError
{

    public static final int API_NOT_SUPPORTED = -99;
    public static final int UNKNOWN_CLIENT = -98;
    public static final int UPDATE_SDK = -1;
    public static final int UPDATE_CLIENT = -2;
    public static final int NO_LOCATION_PERMISSION = -23;
    public static final int SUPPORTED = 0;

    public SupportFeaturesError()
    {
    }
}
