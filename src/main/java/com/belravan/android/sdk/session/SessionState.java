/*
 * Lists the session lifecycle states, each carrying an integer code from -1 to 2.
 */
package com.belravan.android.sdk.session;

public enum SessionState {

    LSSessionState_Invalid(-1),
    LSSessionState_Inactive(0),
    LSSessionState_Active(1),
    LSSessionState_Paused(2);
    private int code;

    SessionState(int code) {
        this.code = code;
    }

}
