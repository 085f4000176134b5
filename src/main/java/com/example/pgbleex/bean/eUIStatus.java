package com.example.pgbleex.bean;

/**
 * For UI events
 * 
 */
public enum eUIStatus {

    /**
     * Application Initialize 
     */
    UIS_INIT(0),

    /**
     * Pen is searching service
     */
    UIS_SEARCH_SERVICE (1),

    /**
     * Connectting to Application layer
     */
    UIS_CONNECTTING_APPLICATION (2),
    
    /**
     * Connection established
     */
    UIS_CONNECTED (3),
    
    /**
     * Pen disconnected stage
     */
    UIS_DISCONNECTED(4);

    private int value;

    /**
     * The values 0 to 4 follow the declaration order, so value equals ordinal().
     */
    eUIStatus(int pValue){
        value = pValue;
    }
}
