package com.belravan.android.sdkservice.transport;

import android.text.format.Time;

public abstract class LSTransportConnection {

    /**
     * Starts Invalid until the connection sets it. deviceIsPaired answers true only in Active, so
     * Connected alone is not enough.
     */
    protected LSConnectionState connectionState = LSConnectionState.LSConState_Invalid;
    protected LSTransport parentTransport;

    public Boolean deviceIsPaired() {
        return (connectionState == LSConnectionState.LSConState_Active);
    }

    public LSConnectionState getConnectionState() {
        return connectionState;
    }

    public LSTransport getParentTransport() {
        return parentTransport;
    }

    public abstract Long referenceTimeOffsetForDate(Time date);

    /**
     * Returns the same Time instance it was given, unchanged.
     */
    public Time referenceTimeDateForDate(Time date) {
        return date;
    }
}
