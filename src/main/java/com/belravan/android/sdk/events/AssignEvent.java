/*
 * Holds the details of one command assignment as an ASSIGN event: a guid, a copy index, an app
 * name, three flags and a command number. Both constructors funnel into one shared init step. Only
 * the return code can change afterwards, through setRc.
 */
package com.belravan.android.sdk.events;

import com.belravan.android.sdk.internal.pen.event.Event2;
import com.belravan.android.sdk.internal.pen.event.EventType2;

/**
 * Defines a command assignment event.
 * 
 */
public class AssignEvent extends Event2
{
    private byte commandNumber;

    private String guid;
    private int copyIndex;
    private String app;
    private boolean share;
    private boolean override;
    private boolean deleted;
    /**
     * Stays 0 until setRc is called, so toString shows rc=0 for an event nobody has answered.
     */
    private int rc = 0;

    /**
     * The command number comes before time here, while init takes them the other way round, so
     * keep the argument order straight when editing either.
     */
    public AssignEvent(String guid, int copyIndex, String app, boolean share, boolean override, boolean deleted, byte commandNumber, long time)
    {
        init(guid, copyIndex, app, share, override, deleted, time, commandNumber);
    }
    
    /**
     * Without a command number the byte defaults to 0xff, which prints as -1 in toString because
     * Java bytes are signed.
     */
    public AssignEvent(String guid, int copyIndex, String app, boolean share, boolean override, boolean deleted, long time)
    {
        init(guid, copyIndex, app, share, override, deleted, time, (byte)0xff);
    }
    
    private void init(String guid, int copyIndex, String app, boolean share, boolean override, boolean deleted, long time, byte commandNumber)
    {
        this.guid = guid;
        this.copyIndex = copyIndex;
        this.app = app;
        this.share = share;
        this.override = override;
        this.deleted = deleted;
        this.commandNumber = commandNumber;
        
        // A time of zero or below counts as missing and is replaced with the current wall-clock
        // time, so a caller passing 0 gets the creation moment.
        if(time > 0){
            setTime(time);
            
        } else {            
            setTime(System.currentTimeMillis());
        }
        
        setType(EventType2.ASSIGN);
    }

    public String getGuid()
    {
        return guid;
    }
    
    public void setRc(int rc){
        this.rc = rc;
    }

    public int getCopyIndex()
    {
        return copyIndex;
    }

    public String getApp()
    {
        return app;
    }

    public boolean isShare()
    {
        return share;
    }

    public boolean isOverride()
    {
        return override;
    }

    public boolean isDeleted()
    {
        return deleted;
    }

    public int getRc()
    {
        return rc;
    }
    
    public byte getCommandNumber() {
        return commandNumber;
    }

    @Override
    public String toString()
    {
        return this.getClass().getSimpleName()
                + "{event=" + getType().toString() 
                + ", guid=" + getGuid() 
                + ", copyIndex=" + getCopyIndex() 
                +  ", app="+ getApp()
                + ", share=" + isShare()
                + ", override=" + isOverride()
                + ", deleted=" + isDeleted()
                + ", cmd#=" + getCommandNumber()
                + ", rc=" + getRc()
                + ", time=" + getTime() + "}";
    }
}
