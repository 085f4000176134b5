/*
 * Parcelable record of a pen button event: a button type, a page address, UUID bytes, extra
 * payload bytes and a live flag, set by the constructors and read back through getters.
 * writeToParcel and the Parcel constructor share one field order. Each byte array is preceded by
 * its length so the reader can size the array before filling it.
 */
package com.belravan.android.sdkservice.lsdatastore.data.events;

import android.os.Parcel;
import android.os.Parcelable;

public final class ButtonEvent extends Event implements Parcelable {
	private static final String TAG = ButtonEvent.class.getSimpleName();

    private long pageAddress;
    private byte[] uuid;
    private VESButtonType buttonType;
    private byte[] additionalData;
    private boolean isLive;
    
    public static final Parcelable.Creator<ButtonEvent> CREATOR = new Parcelable.Creator()
    {
		public ButtonEvent parseFromParcel(Parcel in) {
			return new ButtonEvent(in);
		}

		public ButtonEvent[] newButtonEventArray(int size) {
			return new ButtonEvent[size];
		}

		@Override
		public Object createFromParcel(Parcel source) {
			return parseFromParcel(source);
		}

		@Override
		public Object[] newArray(int size) {
			return newButtonEventArray(size);
		}
    };

	public ButtonEvent(Parcel in) {
		eventType = EventType.fromCode(in.readInt());
		eventTimestamp = in.readLong();
		// The explicit length sizes the array. readByteArray then reads the length prefix that
		// writeByteArray wrote and throws if the two differ.
		uuid = new byte[in.readInt()];
		in.readByteArray(uuid);
		// A code with no matching VESButtonType case comes back as VES_UNKNOWNBUTTON rather than
		// failing.
		buttonType = VESButtonType.fromInt(in.readInt());
		additionalData = new byte[in.readInt()];
		in.readByteArray(additionalData);
		pageAddress = in.readLong();
		isLive = in.readInt() != 0;
	}

    public ButtonEvent() {
        this.eventType = EventType.BUTTON;
    }
    
    /**
     * The timestamp is not set here and stays 0 unless setEventTimestamp is called.
     */
    public ButtonEvent(VESButtonType buttonType, long pageAddress, byte[] uuid, byte[] additionalData, boolean isLive) {
        this.buttonType = buttonType;
        this.pageAddress = pageAddress;
        this.uuid = uuid;
        this.additionalData = additionalData;
        this.isLive = isLive;
        this.eventType = EventType.BUTTON;
    }
    
	@Override
	public int describeContents() {
		return 0;
	}	
	
    public byte[] getAdditionalData() {
    	return additionalData;
    }
    
    public VESButtonType getButtonType() {
    	return buttonType;
    }
    
	public long getPageAddress() {
		return pageAddress;
	}
    
	public byte[] getUuid() {
		return uuid;
	}
    
	public boolean isLive() {
		return isLive;
	}

	/**
	 * uuid, buttonType and additionalData are dereferenced here, so all three must be non-null;
	 * the no-argument constructor leaves them null.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(getEventType().getCode());
		dest.writeLong(getEventTimestamp());
		dest.writeInt(uuid.length);
		dest.writeByteArray(uuid);
		dest.writeInt(buttonType.getButtonType());
		dest.writeInt(additionalData.length);
		dest.writeByteArray(additionalData);
		dest.writeLong(pageAddress);
		dest.writeInt(isLive ? 1 : 0);
	}


}
