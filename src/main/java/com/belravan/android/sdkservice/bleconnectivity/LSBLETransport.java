/*
 * A Bluetooth LE transport that is tagged with its type when built and can be passed through a
 * Parcel. The Context constructor keeps the context and device session. The Parcel constructor
 * restores only the fields that writeToParcel writes, reading them in the same order: a UUID
 * string, the type code, four name and label strings, the status string, and the pending
 * connection count.
 */
package com.belravan.android.sdkservice.bleconnectivity;

import android.content.Context;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

import com.belravan.android.sdkservice.devicesession.LSDeviceSession;
import com.belravan.android.sdkservice.transport.LSTransport;
import com.belravan.android.sdkservice.transport.LSTransportType;

import java.util.UUID;

public class LSBLETransport extends LSTransport implements Parcelable {

    private static final boolean DEBUG_LOG = false;

    public LSBLETransport(Context context, LSDeviceSession deviceSession){
        this.context = context;
        this.appActivity = context;
        this.deviceSession = deviceSession;
        // The type is fixed here, so any object built from a context reports BLUETOOTH_LE.
        setType(LSTransportType.BLUETOOTH_LE);
    }

    /**
     * Both start and stop return true without doing any work.
     */
    public boolean start() {
        return true;
    }

    public boolean stop() {
        return true;
    }

    public void scanLeDevice(Handler mHandler, boolean enable) {
    }

    // Bluetooth LE Transport Parcelable code
    
    public static final Parcelable.Creator<LSBLETransport> CREATOR = new Parcelable.Creator<LSBLETransport>() {

        @Override
        public LSBLETransport createFromParcel(Parcel parcel) {
            return new LSBLETransport(parcel);
        }

        @Override
        public LSBLETransport[] newArray(int size) {
            return new LSBLETransport[size];
        }
    };


    /**
     * Neither context nor deviceSession is written to the parcel, so both stay null in an
     * unparceled copy.
     */
    public LSBLETransport(Parcel in){
        String uuidString = in.readString();
        // A null slot, written when no UUID was set, leaves the UUID unset so that UUID.fromString
        // is never given null.
        if (uuidString != null) {
            setUuid(UUID.fromString(uuidString));
        }
        // The type is rebuilt from the int code that writeToParcel wrote with getCode.
        type = LSTransportType.fromCode(in.readInt());
        setShortName(in.readString());
        setLongName(in.readString());
        setShortLabelString(in.readString());
        setLongLabelString(in.readString());
        setStatusString(in.readString());
        setPendingConnectionCount(in.readInt());
    }

    @Override
    public int describeContents() {
        // Returns 0 because nothing written here is a file descriptor or other special object.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Always write the UUID slot so the reading constructor stays aligned.
        out.writeString(getUuid() != null ? getUuid().toString() : null);

        out.writeInt(type.getCode());
        out.writeString(getShortName());
        out.writeString(getLongName());
        out.writeString(getShortLabelString());
        out.writeString(getLongLabelString());
        out.writeString(getStatusString());
        // The count is written last, so the reading constructor must also read it last.
        out.writeInt(getPendingConnectionCount());
    }
    // end parcelable implementation

    private Context context;
    private LSDeviceSession deviceSession;
}
