package com.belravan.android.sdk.app.analytics;

/**
 * Analytics events the Link screens log through HostActivity.logEvent.
 */
public enum LsCaeMessage {
    kLSCAE_Pen_Connect,
    kLSCAE_Pen_Disconnect,
    kLSCAE_OOBE_ConnectedPen,
    kLSCAE_OOBE_ContinueNoConnection,
    kLSCAE_OOBE_ScanForPens,
    kLSCAE_OOBE_ContinueWithoutPen,
    kLSCAE_LSLink_Open_LSPlus,
    kLSCAE_LSLink_Get_LSPlus,
    kLSCAE_LSLink_Support_Link
}
