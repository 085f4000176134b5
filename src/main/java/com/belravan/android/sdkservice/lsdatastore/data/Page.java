/*
 * A page record keyed by page address and document id, with an optional time range, two rectangles
 * and a set of strokes. Parcelling carries the address, id, time range and both rectangles but not
 * the strokes. An unparcelled Page therefore starts with the empty set from the field initializer.
 * Strokes are added one at a time, or the whole set is swapped with setStrokeSet.
 */
package com.belravan.android.sdkservice.lsdatastore.data;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.belravan.android.sdkservice.lsdatastore.customtypes.TimeRange;

import java.util.HashSet;
import java.util.Set;

/**
 * Basic data POJO around a single paper page
 */
public class Page implements Parcelable {

    public static final Parcelable.Creator<Page> CREATOR = new Parcelable.Creator<Page>() {
        public Page createFromParcel(Parcel in) {
            return parseParcel(in);
        }

        public Page[] newArray(int size) {
            return createArray(size);
        }

        public Page parseParcel(Parcel in) {
            return new Page(in);
        }

        public Page[] createArray(int size) {
            return new Page[size];
        }
    };

    private long pageAddress;
    private long documentId;
    private TimeRange timeRange;
    private Rect mediaSize;
    private Rect cropBounds;
    /**
     * A HashSet, so strokes have no order and membership follows the strokes' equals and hashCode;
     * adding the same instance twice keeps one entry.
     */
    private Set<Stroke> strokeSet = new HashSet<Stroke>();

    public Page() {
    }

    public Page(long pageAddress) {
        this.pageAddress = pageAddress;
    }

    public Page(long pageAddress, long documentId) {
        this(pageAddress);
        this.documentId = documentId;
    }

    @SuppressWarnings({"unchecked"})
    public Page(Parcel in) {
        // Read order must match writeToParcel; a null time range or Rect written there comes back
        // as null.
        this.pageAddress = in.readLong();
        this.documentId = in.readLong();
        this.timeRange = in.readParcelable(TimeRange.class.getClassLoader());
        this.mediaSize = in.readParcelable(Rect.class.getClassLoader());
        this.cropBounds = in.readParcelable(Rect.class.getClassLoader());
    }

    /**
     * Add a Stroke to the set associated with this Page
     */
    public void addStroke(Stroke stroke) {
        strokeSet.add(stroke);
    }

    public int describeContents() {
        return 0;
    }

    public long getDocumentId() {
        return documentId;
    }

    public long getPageAddress() {
        return pageAddress;
    }

    /**
     * Returns the live set, not a copy, so changes made through it affect this page.
     */
    public Set<Stroke> getStrokeSet() {
        return this.strokeSet;
    }

    public TimeRange getTimeRange() {
        return timeRange;
    }

    public void setStrokeSet(Set<Stroke> strokeSet) {
        this.strokeSet = strokeSet;
    }

    /**
     * Replaces the range with a new TimeRange object rather than changing the old one, so
     * references held elsewhere keep their old values.
     */
    public void setTimeRange(long startTime, long duration) {
        this.timeRange = new TimeRange(startTime, duration);
    }

    public void setTimeRange(TimeRange timeRange) {
        this.timeRange = timeRange;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.pageAddress);
        dest.writeLong(this.documentId);
        dest.writeParcelable(this.timeRange, flags);
        dest.writeParcelable(this.mediaSize, flags);
        dest.writeParcelable(this.cropBounds, flags);
    }
}
