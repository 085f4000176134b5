/*
 * Holds a start time and a duration, orders instances by start time alone, and carries both values
 * across a Parcel as two longs.
 */
package com.belravan.android.sdkservice.lsdatastore.customtypes;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A container for a start time and a length of time, used for both Pages and Strokes
 */
public class TimeRange implements Comparable<TimeRange>, Parcelable {

    public static final Parcelable.Creator<TimeRange> CREATOR = new Parcelable.Creator<TimeRange>() {
        public TimeRange createFromParcel(Parcel in) {
            return parseParcel(in);
        }

        public TimeRange[] newArray(int size) {
            return createArray(size);
        }

        public TimeRange parseParcel(Parcel in) {
            return new TimeRange(in);
        }

        public TimeRange[] createArray(int size) {
            return new TimeRange[size];
        }
    };
    private long startTime;
    private long timeDuration;

    public TimeRange() {
    }

    /**
     * Duration is not checked here; Stroke.getTimeRange only builds ranges whose end is not before
     * their start, so its durations are never negative.
     */
    public TimeRange(long startTime, long timeDuration) {
        this.startTime = startTime;
        this.timeDuration = timeDuration;
    }

    @SuppressWarnings({"unchecked"})
    public TimeRange(Parcel in) {
        this.startTime = in.readLong();
        this.timeDuration = in.readLong();
    }

    /**
     * Only start times are compared, so (100, 50) and (100, 10) compare equal. Long.compare avoids
     * the overflow that a subtraction cast to int could hit. Stroke.compareTo delegates here.
     */
    public int compareTo(TimeRange another) {
        return Long.compare(this.startTime, another.startTime);
    }

    public int describeContents() {
        return 0;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getTimeDuration() {
        return timeDuration;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setTimeDuration(long timeDuration) {
        this.timeDuration = timeDuration;
    }

    @Override
    public String toString() {
        return "(" + startTime + ", " + timeDuration + ")";
    }

    /**
     * Start time is written before duration, matching the read order in the Parcel constructor; a
     * default-constructed range parcels as (0, 0).
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.startTime);
        dest.writeLong(this.timeDuration);
    }
}
