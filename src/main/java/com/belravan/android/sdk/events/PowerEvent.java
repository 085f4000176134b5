/*
 * Turns a raw power code from the device into one of three states and reports it as a DEVICE
 * event.
 */
package com.belravan.android.sdk.events;

import com.belravan.android.sdk.internal.pen.event.Event2;
import com.belravan.android.sdk.internal.pen.event.EventType2;

/**
 * Defines a power event.
 * 
 */
public class PowerEvent extends Event2 {

    private enum PowerState {
        ON,
        OFF,
        FORCED_OFF,
    };
    
    private PowerState power;
    private final long onCode = 6075990677706917200L; 
    private final long offCode = 5787212744764573008L;
    
    /**
     * Only an exact match with one of the two fixed codes gives ON or OFF. Every other value,
     * including 0, is treated as FORCED_OFF.
     */
    public PowerEvent(long code, long time) {
        if (code == onCode) {
            power = PowerState.ON;
        }else if(code == offCode){
            power = PowerState.OFF;
        }else{
            power = PowerState.FORCED_OFF;
        }
        
        setTime(time);
        
        setType(EventType2.DEVICE);
        
    }
    
    @Override
    public String toString() {
        return this.getClass().getSimpleName()
                + "{event=" + getType().toString() 
                + ", power=" + power.name() 
                + ", time=" + getTime() + "}";
    }

}
