/*
 * Carries one pen button press as an Event of type BUTTON, with an identifier byte array, a button
 * type, extra bytes, a page address and a timestamp. The full constructor sets all of these and
 * stores the type and time in the Event base class. The Parcel path carries only the four own
 * fields, in the order uuid, button type, extra data, page address.
 */
package com.belravan.android.sdkservice.dataevent;

import android.os.Parcel;
import android.os.Parcelable;

import com.belravan.android.sdkservice.Utils;
import com.belravan.android.sdkservice.bleconnectivity.VESButtonTypes;
import com.belravan.android.sdkservice.lsdatastore.data.events.Event;
import com.belravan.android.sdkservice.lsdatastore.data.events.EventType;

/**
 * Data Object used to pass button events
 * 
 * 
 */
public class LSButtonEvent extends Event implements Parcelable {
  private byte[] uuid;
  private VESButtonTypes buttonType;
  private byte[] extraData;
  private long pageAddress;

  public LSButtonEvent(byte[] uuid, VESButtonTypes buttonType, byte[] extraData,
      long pageAddress, long timeStamp) {
    super();
    this.uuid = uuid;
    this.buttonType = buttonType;
    this.extraData = extraData;
    this.pageAddress = pageAddress;
    super.setEventTimestamp(timeStamp);
    super.setEventType(EventType.BUTTON);
  }

  public LSButtonEvent(Parcel in) {
    // Each array is preceded by its length so the reader can allocate an array of exactly that
    // size. Parcel.readByteArray requires the destination length to match the length that was
    // written.
    uuid = new byte[in.readInt()];
    in.readByteArray(uuid);
    // The button type travels as the int code from getButtonType and is turned back into a
    // constant with fromInt.
    buttonType = VESButtonTypes.fromInt(in.readInt());
    extraData = new byte[in.readInt()];
    in.readByteArray(extraData);
    pageAddress = in.readLong();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public String toString() {
    return LSButtonEvent.class.getSimpleName() + "{" + "event=" + getEventType().toString() + ", "
        + "button=" + buttonType + ", " + "uuid=" + Utils.byteArrayToHexString(uuid) + ", "
        + "extra=" + Utils.byteArrayToHexString(extraData) + ", " + "page address=" + pageAddress
        + ", " + "time=" + super.getEventTimestamp() + "}";
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeInt(uuid.length);
    out.writeByteArray(uuid);
    out.writeInt(buttonType.getButtonType());
    out.writeInt(extraData.length);
    out.writeByteArray(extraData);
    out.writeLong(pageAddress);
  }

  public static final Parcelable.Creator<LSButtonEvent> CREATOR = new Parcelable.Creator<LSButtonEvent>() {
    public LSButtonEvent createFromParcel(Parcel in) {
      return new LSButtonEvent(in);
    }

    public LSButtonEvent[] newArray(int size) {
      return new LSButtonEvent[size];
    }
  };

}
