package com.belravan.android.sdk.events;

import com.belravan.android.sdk.internal.pen.event.Event2;
import com.belravan.android.sdk.internal.pen.event.EventType2;

/**
 * Defines a pen-tap event.
 * 
 */
public class PenTapEvent extends Event2
{
    private boolean doubleTap; // true if the tap was a double-tap; otherwise, false if a single-tap    

    private int x; // x-coordinate of the tap
    
    private int y; // y-coordinate of the tap

    private long pageAddress;

    private int duration; // duration of the tap
    
    /**
     * All values are stored as given, with no range checks, and a time of 0 is kept as 0. toString
     * is the only place in this class that reads these fields.
     */
    public PenTapEvent(boolean doubleTap, int x, int y, long pageAddress, int duration, long time)
    {
        this.doubleTap = doubleTap;
        this.x = x;
        this.y = y;
        this.pageAddress = pageAddress;
        this.duration = duration;
        setTime(time);
        
        setType(EventType2.PEN_TAP);
        
    }
    

    @Override
    public String toString()
    {
        return this.getClass().getSimpleName() 
                + "{" 
                + "event=" + getType().toString()
                + ", tap type=" + (doubleTap ? "double" : "single") 
                + ", duration=" + duration 
                + ", x=" + x 
                + ", y=" + y
                + ", pa=" + pageAddress
                + ", time=" + this.getTime() + "}";
    }
}
