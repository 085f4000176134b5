/*
 * Connection states reported by a transport connection, which begins as LSConState_Invalid.
 */
package com.belravan.android.sdkservice.transport;

public enum LSConnectionState {
    LSConState_Invalid, // invalid state

    LSConState_Observed,
    LSConState_Attempted,
    LSConState_Connected,
    LSConState_Active,
    LSConState_Inactive,
    LSConState_Disconnected,
}
