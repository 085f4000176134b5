package com.belravan.android.sdk.stroke;

import com.belravan.android.sdk.point.TimeRange2;

import java.util.HashSet;
import java.util.Set;

/**
 * Class describes a Belravan page. A page is a simple container of strokes with an address.
 */
public class Page2 {

    /**
     * getStrokes returns this set itself. Stroke2 does not override equals or hashCode, so each
     * distinct instance is kept.
     */
    private Set<Stroke2> strokes = new HashSet<Stroke2>();
    private TimeRange2 timeRange;
    private long time;
    private long address;

    /**
     * The address is 0 here. The time range and time have no setters in this class, so they stay
     * null and 0.
     */
    public Page2() {
    }

    public Page2(long address) {
        this.address = address;
    }

    public long getAddress() {
        return address;
    }

    public long getTime() {
        return time;
    }

    public Set<Stroke2> getStrokes() {
        return strokes;
    }

    public TimeRange2 getTimeRange() {
        return timeRange;
    }
}
