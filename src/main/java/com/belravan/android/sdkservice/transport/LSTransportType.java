/*
 * Enumerates transport kinds, each carrying an integer code and a display name, and parcels each
 * constant as its ordinal.
 */
package com.belravan.android.sdkservice.transport;

import android.os.Parcel;
import android.os.Parcelable;

public enum LSTransportType implements Parcelable {
    BLUETOOTH_LE(0, "Bluetooth (Low Energy)");

    private final int code;
    private final String name;

    LSTransportType(int code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * Linear search over values() by code; an unknown code returns null, so callers must check,
     * e.g. fromCode(0) gives BLUETOOTH_LE and fromCode(7) gives null.
     */
    public static LSTransportType fromCode(int code){
        for (LSTransportType transportType : LSTransportType.values()) {
            if (code == transportType.getCode()) {
                return transportType;
            }
        }

        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Parcels carry the ordinal, not the code; readTransportType indexes values() with it, so
        // an int outside 0 to values().length-1 throws ArrayIndexOutOfBoundsException, and adding
        // or reordering constants changes the meaning of ordinals already written.
        out.writeInt(this.ordinal());
    }

    public static final Parcelable.Creator<LSTransportType> CREATOR = new Parcelable.Creator() {
        @Override
        public Object createFromParcel(Parcel in) {
            return readTransportType(in);
        }

        @Override
        public Object[] newArray(int size) {
            return newTransportTypeArray(size);
        }

        private LSTransportType readTransportType(Parcel in) {
            return LSTransportType.values()[in.readInt()];
        }

        private LSTransportType[] newTransportTypeArray(int size) {
            return new LSTransportType[size];
        }
    };

}
