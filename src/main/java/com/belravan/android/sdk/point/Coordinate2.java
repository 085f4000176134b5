package com.belravan.android.sdk.point;

import android.graphics.Point;

/**
 * Class defines a single coordinate that is obtained during a data streaming session.
 * Coordinates make up strokes.
 */
public class Coordinate2 extends Point {

    /**
     * Both default to 0. They are package-private, and only time has a setter here.
     */
    int pressure;
    long time;

    public Coordinate2() {

        super();
    }

    /**
     * The new Point keeps only x and y; pressure and time are dropped.
     */
    public Point toPoint() {
        return new Point(x, y);
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    public int getPressure() {
        return pressure;
    }

    @Override
    public String toString() {

        return "Coordinate{" +
                "x=" + x +
                ", y=" + y +
                ", time=" + time +
                ", pressure=" + pressure +
                '}';
    }
}
