/*
 * Storage event kinds whose codes 0 to 8 equal their declaration order, which fromCode relies on.
 */
package com.belravan.android.sdk.bleconnectivity;

public enum StorageEvent {
    
    VES_STORAGEEVENT_MARKER(0),
    VES_STORAGEEVENT_AREA(1),
    VES_STORAGEEVENT_BUTTON(2),
    VES_STORAGEEVENT_COMPANION(3),
    VES_STORAGEEVENT_SYSTEM(4),
    VES_STORAGEEVENT_RESERVEDA(5),
    VES_STORAGEEVENT_RESERVEDB(6),
    VES_STORAGEEVENT_META(7),
    VES_STORAGEEVENT_END(8);

    private int code;
    private static StorageEvent[] VALUES_CACHE = null;

    private StorageEvent(int code) { this.code = code; } 

    /**
     * Indexes the cached values() array directly without consulting code, so any value outside 0
     * to 8 throws ArrayIndexOutOfBoundsException.
     */
    public static StorageEvent fromCode(int code) {
        if (VALUES_CACHE == null){
            VALUES_CACHE = StorageEvent.values();
        }
        return VALUES_CACHE[code];
    }
}
