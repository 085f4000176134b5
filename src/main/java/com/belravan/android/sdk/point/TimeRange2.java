package com.belravan.android.sdk.point;

/**
 * A range of time that captures the start and a second value for some arbitrary timespan.
 * Once instances are created, they are immutable.
 */
public class TimeRange2 implements Comparable {

    private long start;
    private long end;

    /**
     * Leaves start and end at 0.
     */
    public TimeRange2() {
    }

    public TimeRange2(long startTime, long endTime) {

        this.start = startTime;
        this.end = endTime;
    }

    /**
     * Defines a sorting policy based on starting time. If this object is older than the provided range, the method
     * will return a value < 0. If this range is younger than the provided object, the method will return a value > 0.
     * If the objects are the same, the method returns 0
     * > 0 : this the same or comes after the other range
     * < 0 : this comes before the other range
     */
    public int compareStart(TimeRange2 range) {

        // Only the start times are compared; end never affects ordering.
        return Long.signum(start - range.start);
    }

    /**
     * Returns the starting point in time of the range
     */
    public long getStart() {
        return start;
    }

    /**
     * Returns the second value of the range
     */
    public long getEnd() {
        // For ranges built by Stroke2.getTimeRange, this field holds the span (end minus start),
        // not an end time.
        return end;
    }

    @Override
    public int compareTo(Object o) {
        // Throws ClassCastException for any object that is not a TimeRange2.
        return compareStart((TimeRange2) o);
    }

    @Override
    public String toString() {
        return "(" + start + ", " + end + ")";
    }
}
