/*
 * A pen sample: an android.graphics.Point position plus a pressure value and a capture time, sent
 * between processes as a Parcelable. writeToParcel writes the position as a nested Point, then
 * pressure, then time. The Parcel constructor reads them back in that same order, and CREATOR
 * routes unparceling to it. copy and getPoint return new objects, so changing them leaves this
 * sample as it was.
 */
package com.belravan.android.sdkservice.lsdatastore.customtypes;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Representation of a pen coordinate
 */
public class Coordinate extends Point {

    /**
     * Unparceling a Coordinate comes through here to the Parcel constructor; parseParcel and
     * createArray only back the two Creator methods.
     */
    public static final Parcelable.Creator<Coordinate> CREATOR = new Parcelable.Creator<Coordinate>() {
        public Coordinate createFromParcel(Parcel in) {
            return parseParcel(in);
        }

        public Coordinate[] newArray(int size) {
            return createArray(size);
        }

        public Coordinate parseParcel(Parcel in) {
            return new Coordinate(in);
        }

        public Coordinate[] createArray(int size) {
            return new Coordinate[size];
        }
    };
    /**
     * Pressure stays 0 unless it is set by the four-argument constructor, setPressure, copy or a
     * parcel; time likewise starts at 0 with the no-argument constructor.
     */
    int _pressure;
    long _time;

    public Coordinate() {
    }

    public Coordinate(Point p, long time) {
        super(p.x, p.y);
        _time = time;
    }

    public Coordinate(int x, int y, long time) {
        super(x, y);
        _time = time;
    }

    public Coordinate(int x, int y, int pressure, long time) {
        this(x, y, time);
        _pressure = pressure;
    }

    @SuppressWarnings({"unchecked"})
    public Coordinate(Parcel in) {
        // Fields are read in the order writeToParcel writes them: nested Point, pressure int, time
        // long. Changing one side without the other shifts every later read.
        Point point = in.readParcelable(Point.class.getClassLoader());
        this.x = point.x;
        this.y = point.y;
        this._pressure = in.readInt();
        this._time = in.readLong();
    }

    /**
     * Make a copy of this Coordinate
     */
    public Coordinate copy() {
        Coordinate c = new Coordinate();
        c.set(x, y);
        c.setTime(_time);
        c.setPressure(_pressure);
        return c;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * @return this Coordinate as a Point
     */
    public Point getPoint() {
        return new Point(x, y);
    }

    public int getPressure() {
        return _pressure;
    }

    /**
     * @return The time that this sample was captured at
     */
    public long getTime() {
        return _time;
    }

    public void setPoint(Point pt) {
        this.x = pt.x;
        this.y = pt.y;
    }

    public void setPressure(int pressure) {
        _pressure = pressure;
    }

    /**
     * @param time The time that this sample was captured at
     */
    public void setTime(long time) {
        _time = time;
    }

    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder();
        ret.append("Coordinate{");
        ret.append("x=").append(x);
        ret.append(", y=").append(y);
        ret.append(", time=").append(_time);
        ret.append(", pressure=").append(_pressure);
        ret.append("}");
        return ret.toString();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(getPoint(), flags);
        dest.writeInt(_pressure);
        dest.writeLong(_time);
    }

}
