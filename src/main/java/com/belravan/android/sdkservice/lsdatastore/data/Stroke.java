package com.belravan.android.sdkservice.lsdatastore.data;

import android.graphics.Point;
import android.graphics.Rect;

import com.belravan.android.sdkservice.lsdatastore.customtypes.Coordinate;
import com.belravan.android.sdkservice.lsdatastore.customtypes.TimeRange;

import java.util.List;

/**
 * Base for strokes. Bounds, time range and start values are all derived from getCoordinates.
 * Strokes are ordered by the start of their time range.
 */
public abstract class Stroke implements Comparable<Stroke> {

    /**
     * Sentinel that the start getters return for a stroke with no coordinates. getStartTime widens
     * it to a long.
     */
    private static final int INVALID = Integer.MIN_VALUE;

    public Stroke() {
    }

    /**
     * Create a new Stroke from raw stroke data; subclasses must implement this
     *
     * @param encodedStroke Raw bytes from stroke record
     */
    public Stroke(byte[] encodedStroke) {
        // This constructor always throws, so a subclass must not call super(encodedStroke).
        throw new RuntimeException("Stroke() must be implemented in subclass");
    }

    /**
     * For subclasses, which need to add Coordinates via methods
     */
    public abstract void addCoordinate(Coordinate coordinate);

    /**
     * Compare this Stroke to another
     *
     * @param compStroke
     * @return -1 if this stroke starts earlier than the other, 0 if they start at the same time, 1 if it starts later
     */
    public int compareTo(Stroke compStroke) {
        // Both strokes need a non-null time range. A null range, from too few coordinates or none
        // with a time, throws NullPointerException.
        return getTimeRange().compareTo(compStroke.getTimeRange());
    }

    /**
     * Copy the given stroke
     * @return the copy
     */
    public abstract Stroke copy(Stroke orig);

    /**
     * @return a Rect which represents the bounds of this Stroke (i.e. the highest and lowest x/y values across all coordinates)
     */
    public Rect getContentBounds() {
        Rect bounds;
        List<Coordinate> coordinates = getCoordinates();
        if (coordinates != null && !coordinates.isEmpty()) {

            // right and top collect the largest x and y; left and bottom collect the smallest. For
            // points (5,10) and (8,3), set gives Rect(5, 3, 8, 10). If every point is skipped, the
            // Rect is (MAX_VALUE, MAX_VALUE, -1, -1).
            int right = -1;
            int left = Integer.MAX_VALUE;
            int top = -1;
            int bottom = Integer.MAX_VALUE;
            for (Coordinate coordinate : coordinates) {
                Point p = coordinate.getPoint();
                if (p.x == 0 || p.y == 0) { // Skip points lying on either axis
                    continue;
                }

                right = Math.max(right, p.x);
                left = Math.min(left, p.x);
                top = Math.max(top, p.y);
                bottom = Math.min(bottom, p.y);
            }
            bounds = new Rect();
            bounds.set(left, bottom, right, top);
        } else {
            bounds = new Rect();
        }

        return bounds;
    }

    /**
     * @return A list of coordinates which make up this stroke
     */
    public abstract List<Coordinate> getCoordinates();

    /**
     * @return the raw encoded stroke data for this Stroke, or null if no such data exists
     */
    public abstract byte[] getEncodedStroke();

    public Coordinate getFirstCoordinate() {
        List<Coordinate> coords = getCoordinates();
        // Unlike isEmpty, this assumes getCoordinates never returns null.
        if (coords.isEmpty()) {
            return null;
        } else {
            return coords.get(0);
        }
    }

    public Coordinate getLastCoordinate() {
        List<Coordinate> coords = getCoordinates();
        if (coords.isEmpty()) {
            return null;
        } else {
            return coords.get(coords.size() - 1);
        }
    }

    /**
     * @return the page address this Stroke is on
     */
    public abstract long getPageAddress();

    /**
     * @return the timestamp of the first coordinate of this stroke
     */
    public long getStartTime() {
        return getFirstCoordinate() != null ? getFirstCoordinate().getTime() : INVALID;
    }

    /**
     * @return the x-value of the first coordinate in this stroke
     */
    public int getStartX() {
        return !getCoordinates().isEmpty() ? getFirstCoordinate().getPoint().x : INVALID;
    }

    /**
     * @return the y-value of the first coordinate in this stroke
     */
    public int getStartY() {
        return !getCoordinates().isEmpty() ? getFirstCoordinate().getPoint().y : INVALID;
    }

    /**
     * @return the time range of this stroke, reflecting its beginning and end, or null
     *         if none can be computed. The end time is estimated for trailing
     *         coordinates that carry no time.
     */
    public TimeRange getTimeRange() {
        TimeRange timeRange = null;
        List<Coordinate> coords = getCoordinates();
        // An empty list passes this check, but it has no timed coordinate, so the result is still
        // null.
        if (coords != null && coords.size() != 1) { //Strokes with no coordinates or one coordinate are meaningless
            Coordinate tempCoord = null;
            int tempIndex = 0, count = 0;
            for (Coordinate c : coords) {
                // Coordinates with a zero time are skipped; the last one with a time marks the end
                if (c.getTime() > 0) {
                    tempCoord = c;
                    tempIndex = count;
                }
                count++;
            }

            if (tempCoord != null) {

                //Calculate margin of error due to missed timestamps.
                int coordDiff = coords.size() - 1 - tempIndex; //indexes start at 0
                // Each trailing untimed coordinate adds 13, plus 1 more for every 3 of them.
                // Example: the last timed coordinate is at 1000 and sits at index 2 of 7, so
                // coordDiff is 4 and the end is 1000 + 52 + 1 = 1053.
                long endTime = tempCoord.getTime() + coordDiff * 13 + (coordDiff / 3);
                // The first coordinate's time is used even if it is 0.
                long startTime = coords.get(0).getTime();
                if (startTime <= endTime) {   //A self-overlapping stroke gets no range
                    timeRange = new TimeRange(startTime, endTime - startTime);
                }
            }
        }

        return timeRange;
    }

    /**
     * @return true if this Stroke has no Coordinates
     */
    public boolean isEmpty() {
        List<Coordinate> coordinates = getCoordinates();
        return coordinates == null || coordinates.isEmpty();
    }

    /**
     * @return true if this Stroke was drawn live
     */
    public abstract boolean isLive();

    /**
     * @return the number of coordinates (e.g. pen dots) that this stroke contains
     */
    public int size() {
        return getCoordinates().size();
    }

    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder();
        ret.append("Stroke{");
        ret.append("pageAddress=").append(getPageAddress());
        ret.append(", startX=").append(getStartX());
        ret.append(", startY=").append(getStartY());
        ret.append(", isLive=").append(isLive());
        ret.append(", timeRange=").append(getTimeRange());
        ret.append(", coordinates=");
        for (Coordinate coordinate : getCoordinates()) {
            ret.append(coordinate.x).append(", ");
            ret.append(coordinate.y).append(", ");
            ret.append(coordinate.getPressure()).append(", ");
            ret.append(coordinate.getTime()).append(", ");
        }

        // Cuts off the last comma and what follows it. With no coordinates, the cut is before
        // "coordinates=", so the text ends after the time range.
        return ret.substring(0, ret.toString().lastIndexOf(","));
    }
}
