/*
 * Holds one pen time sample as three long values, a real-time clock reading plus two offsets, and
 * moves it across Android Parcel boundaries. writeToParcel and the Parcel constructor handle the
 * fields in the same order (rtcTime, rtcOffset, userOffset), so CREATOR rebuilds an object with
 * the same values.
 */
package com.belravan.android.sdkservice.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Data Object class that holds a Pen Time data point
 *
 */
public class PenTime implements Parcelable {


  private long rtcTime;
  private long rtcOffset;
  private long userOffset;

  public PenTime(long rtcTime, long rtcOffset, long userOffset) {
    this.rtcTime = rtcTime;
    this.rtcOffset = rtcOffset;
    this.userOffset = userOffset;
  }
  /**
   * Reads the longs in the order writeToParcel wrote them. All three have the same type, so
   * swapping any two reads would not fail but would silently exchange values.
   */
  public PenTime(Parcel in) {
    this.rtcTime = in.readLong();
    this.rtcOffset = in.readLong();
    this.userOffset = in.readLong();
  }

  public long getRtcOffset() {
    return rtcOffset;
  }
  public long getRtcTime() {
    return rtcTime;
  }
  public long getUserOffset() {
    return userOffset;
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    result.append("RTC Time = ").append(this.rtcTime).append(", ");
    result.append("RTC Offset = ").append(this.rtcOffset).append(", ");
    result.append("User Offset = ").append(this.userOffset);

    return result.toString();
  }

  @Override
  public int describeContents() {
    // Zero because the object holds only primitive longs and no file descriptors.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(this.rtcTime);
    dest.writeLong(this.rtcOffset);
    dest.writeLong(this.userOffset);
  }

  public static final Parcelable.Creator<PenTime> CREATOR = new Parcelable.Creator<PenTime>() {
    public PenTime createFromParcel(Parcel in) {
      return new PenTime(in);
    }
    public PenTime[] newArray(int size) {
      return new PenTime[size];
    }
  };

}
