/*
 * Records a session connect or disconnect as a SESSION event, optionally with the name of the app
 * involved.
 */
package com.belravan.android.sdk.events;

import com.belravan.android.sdk.internal.pen.event.Event2;
import com.belravan.android.sdk.internal.pen.event.EventType2;

/**
 * Defines a session event.
 * 
 */
public class SessionEvent extends Event2
{
    
    private boolean connected; 
    
    private String appName = null;
    
    public SessionEvent(boolean connected, long time) {
        init(connected, time);        
    }
    
    /**
     * appName is set after init runs. The two-argument constructor leaves appName null, which
     * toString prints as "app=null".
     */
    public SessionEvent(boolean connected, String appName, long time){
        
        init(connected, time);
        
        this.appName = appName;
        
    }
    
    private void init(boolean connected, long time){
        this.connected = connected;
        setTime(time);
        
        setType(EventType2.SESSION);
    }
    
    
    
    @Override
    public String toString()
    {
        return this.getClass().getSimpleName() 
                + "{event=" + getType().toString() 
                + ", connect=" + connected
                + ", app=" + appName 
                + ", time=" + getTime() + "}";
    }
}
