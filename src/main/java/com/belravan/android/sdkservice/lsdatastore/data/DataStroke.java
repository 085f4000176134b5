/*
 * A Stroke whose pen samples live in an in-memory list, filled through addCoordinate or by editing
 * the list that getCoordinates returns. Content bounds and time range come from the Stroke base
 * computations and are cached on first request. The parcel carries only the page address, live
 * flag and coordinates, so an unparcelled stroke recomputes both caches lazily. copy builds a new
 * stroke with deep-copied coordinates.
 */
package com.belravan.android.sdkservice.lsdatastore.data;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.belravan.android.sdkservice.lsdatastore.customtypes.Coordinate;
import com.belravan.android.sdkservice.lsdatastore.customtypes.TimeRange;

import java.util.ArrayList;
import java.util.List;

/**
 * Parcelable Stroke implementation that keeps its coordinates in a list
 */
public class DataStroke extends Stroke implements Parcelable {

    public static final Parcelable.Creator<DataStroke> CREATOR = new Parcelable.Creator<DataStroke>() {
        public DataStroke createFromParcel(Parcel in) {
            return parseParcel(in);
        }

        public DataStroke[] newArray(int size) {
            return createArray(size);
        }

        public DataStroke parseParcel(Parcel in) {
            return new DataStroke(in);
        }

        public DataStroke[] createArray(int size) {
            return new DataStroke[size];
        }
    };
    /**
     * Filled on the first getContentBounds call and returned from then on, including after more
     * coordinates are added.
     */
    private Rect contentBounds;
    private List<Coordinate> coordinates = new ArrayList<Coordinate>();
    private long pageAddress;
    private boolean isLive;
    private TimeRange timeRange;

    public DataStroke(long pageAddress, boolean isLive) {
        this.pageAddress = pageAddress;
        this.isLive = isLive;
    }

    /**
     * Reads the page address, then the live flag as a byte, then the coordinate list, in the order
     * writeToParcel writes them; both caches start empty.
     */
    private DataStroke(Parcel in) {
        this.pageAddress = in.readLong();
        this.isLive = in.readByte() != 0;

        this.coordinates = new ArrayList<Coordinate>();
        in.readList(this.coordinates, Coordinate.class.getClassLoader());
    }

    @Override
    public void addCoordinate(Coordinate coordinate) {
        // No null check here
        coordinates.add(coordinate);
    }

    /**
     * Make a DataStroke copy of the given Stroke
     */
    @Override
    public DataStroke copy(Stroke orig) {
        // Uses only the argument, not this stroke. Page address and live flag carry over, and each
        // Coordinate is copied with Coordinate.copy, so editing the copy's samples leaves the
        // original untouched.
        DataStroke copy = new DataStroke(orig.getPageAddress(), orig.isLive());
        List<Coordinate> newCoords = new ArrayList<Coordinate>(orig.getCoordinates().size());
        for (Coordinate origCoord : orig.getCoordinates()) {
            newCoords.add(origCoord.copy());
        }
        copy.getCoordinates().addAll(newCoords);
        return copy;
    }

    public int describeContents() {
        return 0;
    }

    /*
      * (non-Javadoc)
      *
      * @see Stroke#getContentBounds()
      */
    public Rect getContentBounds() {
        if (contentBounds == null) {
            contentBounds = super.getContentBounds();
        }
        return contentBounds;
    }

    /*
      * (non-Javadoc)
      *
      * @see Stroke#getCoordinates()
      */
    public List<Coordinate> getCoordinates() {
        // Returns the backing list itself, so additions made through it, as copy does, change this
        // stroke directly.
        return coordinates;
    }

    /*
      * (non-Javadoc)
      *
      * @see Stroke#getEncodedStroke()
      */
    @Override
    public byte[] getEncodedStroke() {
        return null;
    }

    /*
      * (non-Javadoc)
      *
      * @see Stroke#getPageAddress()
      */
    public long getPageAddress() {
        return pageAddress;
    }

    /*
      * (non-Javadoc)
      *
      * @see Stroke#getTimeRange()
      */
    @Override
    public TimeRange getTimeRange() {
        // A null result from Stroke.getTimeRange, as for a one-coordinate stroke, is not kept, so
        // the computation reruns on each call until it yields a range.
        if (timeRange == null) {
            timeRange = super.getTimeRange();
        }
        return timeRange;
    }

    /*
      * (non-Javadoc)
      *
      * @see Stroke#isLive()
      */
    public boolean isLive() {
        return isLive;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(getPageAddress());
        dest.writeByte((byte) (isLive() ? 1 : 0));
        dest.writeList(getCoordinates());
    }
}
