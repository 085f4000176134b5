package com.belravan.android.sdk.stroke;

import com.belravan.android.sdk.point.Coordinate2;
import com.belravan.android.sdk.point.TimeRange2;

import java.util.ArrayList;
import java.util.List;

/**
 * A stroke on a page, made of a list of coordinates.
 */
public class Stroke2 implements Comparable {

    private long pageAddress;
    private List<Coordinate2> coordinates;
    private boolean live;

    public Stroke2() {
        coordinates = new ArrayList<Coordinate2>();
    }

    /**
     * Defines a sorting policy based on starting time. If this object is older than the provided stroke, the method
     * will return a value < 0. If this stroke is younger than the provided object, the method will return a value > 0.
     * If the objects are the same, the method returns 0
     *
     * @return > 0 : this the same or comes after the other range
     * < 0 : this comes before the other range
     */
    public int compareRange(Stroke2 stroke) {
        // Both strokes must yield a non-null time range, or compareStart gets a null.
        TimeRange2 range = getTimeRange();
        TimeRange2 rangeIn = stroke.getTimeRange();

        return range.compareStart(rangeIn);
    }

    public List<Coordinate2> getCoordinates() {
        return coordinates;
    }

    /**
     * Add a coordinate to this stroke
     */
    public void addCoordinate(Coordinate2 coordinate) {
        coordinates.add(coordinate);
    }

    /**
     * Determine if this stroke is live or historical
     */
    public void setLive(boolean flag) {
        this.live = flag;
    }

    public void setPageAddress(long address) {
        this.pageAddress = address;
    }

    public long getPageAddress() {
        return pageAddress;
    }

    public TimeRange2 getTimeRange() {
        // No coordinates give null. A single timed coordinate, such as a tap, gives a range of
        // span 0 at its time.
        if (coordinates == null || coordinates.isEmpty()) {
            return null;
        }

        int index = 0;
        int lastIndex = 0;
        Coordinate2 coord = null;
        for (Coordinate2 c : coordinates) {
            // Coordinates with a time of 0 or less count as untimed. The loop keeps the last timed
            // one and its index.
            if (c.getTime() > 0) {
                coord = c;
                lastIndex = index;
            }
            index++;
        }

        long end = -1;
        long start = -1;
        if (coord != null) { // last coordinate with a time
            // estimate the time of the remaining coordinates
            int delta_to_end = coordinates.size() - 1 - lastIndex;
            long approx_interval = 12 + 1;
            long approx_time = approx_interval * delta_to_end + delta_to_end / 3;

            end = coord.getTime() + approx_time;
            // Taken from the first coordinate even when it is untimed, in which case the start is
            // 0.
            start = coordinates.get(0).getTime();
            if (start <= end) {
                // The second argument is a span: start 1000 and end 1040 give (1000, 40). If start
                // is after end, the method returns null.
                return new TimeRange2(start, end - start);
            }
        }
        return null;
    }

    public boolean isLive() {
        return live;
    }

    public int getStartX() {
        // Integer.MIN_VALUE stands for a stroke with no coordinates.
        return !coordinates.isEmpty() ? getFirstCoordinate().toPoint().x : Integer.MIN_VALUE;
    }

    public int getStartY() {
        return !coordinates.isEmpty() ? getFirstCoordinate().toPoint().y : Integer.MIN_VALUE;
    }

    /**
     * Return the first coordinate that was added to this
     * stroke, or null if there are none
     */
    public Coordinate2 getFirstCoordinate() {
        if (coordinates.isEmpty()) {
            return null;
        }

        return coordinates.get(0);
    }

    /**
     * Return number of coordinates that define this stroke
     */
    public int getCoordinateCount() {
        return coordinates.size();
    }

    @Override
    public int compareTo(Object t) {
        // Orders strokes by the start of their time ranges. Throws ClassCastException for a
        // non-Stroke2.
        return compareRange((Stroke2) t);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Stroke{").append("pageAddress=").append(getPageAddress());
        sb.append(", startX=").append(getStartX());
        sb.append(", startY=").append(getStartY());
        sb.append(", isLive=").append(isLive());
        sb.append(", timeRange=").append(getTimeRange());
        sb.append(", coordinates=");
        for (Coordinate2 coord : coordinates) {
            sb.append(coord.x).append(", ").append(coord.y).append(", ").append(coord.getPressure())
                    .append(", ").append(coord.getTime()).append(", ");
        }
        String s = sb.toString();
        // Cutting at the last comma drops the trailing separator. With no coordinates it also
        // drops the coordinates label.
        return s.substring(0, s.lastIndexOf(","));
    }
}
