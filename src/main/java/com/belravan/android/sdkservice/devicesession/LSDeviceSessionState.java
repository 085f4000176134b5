/*
 * Lists the session states with fixed int codes from -1 to 2 and maps a code back to its constant.
 */
package com.belravan.android.sdkservice.devicesession;

/**
 * This enum contains the Session state values for a Device Session.
 * 
 */
public enum LSDeviceSessionState {
  LSSessionState_Invalid(-1), LSSessionState_Inactive(0), LSSessionState_Active(1), LSSessionState_Paused(
      2);

  private int sessionState;

  private LSDeviceSessionState(int argSessionState) {
    sessionState = argSessionState;
  }

  /**
   * Scans values() in order and returns the first match. A code such as 3 matches nothing and
   * yields null.
   */
  public static LSDeviceSessionState fromInt(int sessionState) {
    for (LSDeviceSessionState state : LSDeviceSessionState.values()) {
      if (state.getDeviceSessionState() == sessionState) {
        return state;
      }
    }
    return null;
  }

  public int getDeviceSessionState() {
    return sessionState;
  }
}
