/*
 * Abstract base for a transport that stores its identity strings, UUID, type, connection sets,
 * state, visibility and Context, while subclasses supply scanning, start and stop. Getters return
 * the stored objects directly, and setters store whatever they are given without checks.
 * writeToParcel flattens the descriptive fields in a fixed order.
 */
package com.belravan.android.sdkservice.transport;

import android.content.Context;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

import com.belravan.android.sdkservice.bleconnectivity.LSTransportState;

import java.util.Set;
import java.util.UUID;

public abstract class LSTransport implements Parcelable {

    private static final String TAG = LSTransport.class.getSimpleName();

    protected LSTransportType type;
    /**
     * Raw Sets with no element type; the getters return these very objects, not copies, so changes
     * made by a caller land in the transport's own sets.
     */
    protected Set allConnections;
    protected Set activeConnections;
    protected LSTransportState state;
    protected LSTransportVisibility visibility;
    protected Context appActivity;

    private UUID uuid;
    private String shortName;
    private String longName;
    private String shortLabelString;
    private String longLabelString;
    private String statusString;
    private int pendingConnectionCount;

    public boolean cabledConnection() {
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Set getActiveConnections() {
        return activeConnections;
    }

    public Set getAllConnections() {
        return allConnections;
    }

    public Context getAppActivity() {
        return appActivity;
    }

    public String getLongLabelString() {
        return longLabelString;
    }

    public String getLongName() {
        return longName;
    }

    public int getPendingConnectionCount() {
        return pendingConnectionCount;
    }

    public String getShortLabelString() {
        return shortLabelString;
    }

    public String getShortName() {
        return shortName;
    }

    public LSTransportState getState() {
        return state;
    }

    public String getStatusString() {
        return statusString;
    }

    public LSTransportType getType() {
        return type;
    }

    public UUID getUuid() {
        return uuid;
    }

    public LSTransportVisibility getVisibility() {
        return visibility;
    }

    /**
     * Base answer is false, as for cabledConnection, so a transport reports itself available only
     * if a subclass overrides this.
     */
    public boolean isAvailable() {
        return false;
    }

    /**
     * Checks presence, not content: null or a zero-length record gives false, while any record of
     * one byte or more, e.g. new byte[]{0}, gives true.
     */
    public boolean isSupported(byte[] scanRecord) {

        boolean retVal = false;

        if ((scanRecord != null) && (scanRecord.length > 0)) {
            retVal = true;
        }

        return retVal;
    }

    public abstract void scanLeDevice(final Handler handle, boolean starScan);

    public void setLongLabelString(String longLabelString) {
        this.longLabelString = longLabelString;
        return;
    }

    public void setLongName(String longName) {
        this.longName = longName;
        return;
    }

    public void setPendingConnectionCount(int pendingConnectionCount) {
        this.pendingConnectionCount = pendingConnectionCount;
        return;
    }

    public void setShortLabelString(String shortLabelString) {
        this.shortLabelString = shortLabelString;
        return;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
        return;
    }

    public void setStatusString(String statusString) {
        this.statusString = statusString;
        return;
    }

    public void setType(LSTransportType type) {
        this.type = type;
        return;
    }

    public void setUuid(UUID transportUUID) {

        this.uuid = transportUUID;

        return;
    }

    /**
     * The base class keeps no running flag, so state and statusString change across start and stop
     * only if the subclass sets them.
     */
    public abstract boolean start();

    public abstract boolean stop();

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This order is the parcel layout: UUID string, type code, short name, long name, short
        // label, long label, status, then pending count. getUuid() and type must be non-null or
        // this throws NullPointerException, whereas null strings are accepted by
        // Parcel.writeString. The type goes out as its code, which LSTransportType.fromCode maps
        // back.
        out.writeString(getUuid().toString());
        out.writeInt(type.getCode());
        out.writeString(getShortName());
        out.writeString(getLongName());
        out.writeString(getShortLabelString());
        out.writeString(getLongLabelString());
        out.writeString(getStatusString());
        out.writeInt(getPendingConnectionCount());
    }

    public static final Parcelable.Creator<LSTransport> CREATOR = new Parcelable.Creator() {
        @Override
        public Object createFromParcel(Parcel in) {
            return readTransport(in);
        }

        @Override
        public Object[] newArray(int size) {
            return newTransportArray(size);
        }

        // Transports are not rebuilt from a parcel
        private LSTransport readTransport(Parcel in) {
            LSTransport transport = null;
            return transport;
        }

        // newArray yields an LSTransport[] whose slots all start null.
        private LSTransport[] newTransportArray(int size) {
            return new LSTransport[size];
        }

    };

}
