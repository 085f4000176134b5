/*
 * Callback that receives pen data as a single JSON-formatted string.
 */
package com.example.pgbleex.appinterface;

public interface PenEventData {
    void onPenDataReceived(String jsonString);
}
