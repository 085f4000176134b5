/*
 * Wraps a command name, a target and a raw byte payload as a COMMAND_RESPONSE event. The payload
 * is decoded into a key-value table only when a getter first needs it. getValue, getValues,
 * getReturnCode and getResultValue all go through this lazy decode.
 */
package com.belravan.android.sdk.events;

import com.belravan.android.sdk.bleconnectivity.messagepack.MsgPackMap;
import com.belravan.android.sdk.internal.pen.event.Event2;
import com.belravan.android.sdk.internal.pen.event.EventType2;

import java.util.Hashtable;

/**
 * Defines a command response event.
 */
public class CommandResponseEvent extends Event2 {        
	
	private static final String TAG = CommandResponseEvent.class.getSimpleName();
    
    private String command    = "";
    private String target     = "";   
    private byte[] payload    = null;    
    
    private boolean handled   = false;
    
    private Hashtable<String, Object> values = null;
    
    public CommandResponseEvent(String command, String target, byte[] payload){        
        this.command = command;
        this.target = target;
        this.payload = payload;
        
        setType(EventType2.COMMAND_RESPONSE);
    }

    /**
     * Unpacks the raw payload into the values table.
     */
    private Hashtable<String, Object> unpackPayload(){
        
        // A null or empty payload leaves values null, so every later getter calls this again and
        // again finds nothing.
        if(payload != null && payload.length > 0){
            
            MsgPackMap msgPack = new MsgPackMap(true);
            values = msgPack.unpack(payload);
            
        }
        
        return values;
        
    }      
    
    public Object getValue(String key){
        
        if(values == null){
            unpackPayload();
        }
        
        // Guards against the null table left by an empty payload, so a missing payload gives null
        // rather than an exception.
        return values != null ? values.get(key) : null;
        
    }
    
    /**
     * Sets the handled flag for this event.
     */
    public void markHandled(){
        handled = true;
    }
    
    public String getTarget() {
        return target;
    }

    public String getCommand() {
        return command;
    }

    public Hashtable<String, Object> getValues() {
        if(values == null){
            unpackPayload();
        }
        return values;
    }
    
    public int getReturnCode(){
        
        if(values == null){
            unpackPayload();    
        }

        // Stays -1 both when nothing could be decoded and when the "ret" entry is absent or holds
        // any type other than Integer.
        int returnCode = -1;

        if(values != null){
            
            Object returnValue = values.get("ret");
            
            if(returnValue != null &&  returnValue instanceof Integer){
                returnCode = (Integer)returnValue;
            }
            
        }
   
        return returnCode;
    }
    
    /**
     * Reads the "val" entry through getValue, so the result is null when the payload is empty or
     * has no such key.
     */
    public Object getResultValue(){
        return getValue("val");
    }
    
}
