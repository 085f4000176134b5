/*
 * Reports the page the pen moved to as a PAGE_ADDRESS buffered event. It attaches a Page2 built
 * from the same address and starts an empty text buffer.
 */
package com.belravan.android.sdk.events;

import com.belravan.android.sdk.stroke.Page2;
import com.belravan.android.sdk.internal.pen.event.BufferedEvent;
import com.belravan.android.sdk.internal.pen.event.EventType2;

import java.util.Date;

/**
 * Defines a page address event.
 * 
 */
public class PageAddressEvent extends BufferedEvent {

    
    private long pageAddress;
    
    public PageAddressEvent(long pageAddress) {
        // bufferTime and the event time come from two separate clock reads, so they can differ
        // slightly.
        bufferTime = new Date().getTime();
        
        this.pageAddress = pageAddress;
        
        setPage(new Page2(pageAddress));
        
        setTime(System.currentTimeMillis());
        
        setType(EventType2.PAGE_ADDRESS);
        
        buffer = new StringBuffer();
        
    }

    public long getPageAddress(){
        return this.pageAddress;
    }
    
    @Override
    public String toString() {
        return this.getClass().getSimpleName()
                + "{event=" + getType().toString() 
                + ", pa=" + getPageAddress() 
                + ", time=" + getTime() + "}";
    }

}
