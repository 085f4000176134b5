package com.belravan.android.sdk.app;

import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;

import com.belravan.android.sdkservice.data.PenInfo;
import com.belravan.android.sdkservice.devicesession.LSDeviceSession;

/**********************************************************************************************
 *
 *  Base activity for screens that work with a pen device session.
 *  Most callbacks and queries are no-op defaults for subclasses to override.
 */
public abstract class PenBaseActivity extends AppCompatActivity
{

    public boolean flagP = false, flagO = false;

    public int compareValues(String name, String value) {
        return 0;
    }



    /**
     * Must be set before any method below that uses it is called, since none of them checks it for
     * null.
     */
    protected LSDeviceSession deviceSession;

    private PenInfo penInfo;

    public static boolean isSimulated() {
        return false;
    }


    /**
     * A RemoteException is printed and swallowed, so the caller cannot tell whether the device was
     * removed.
     */
    public void forgetPairedDevice(byte[] mac){
        try {
            deviceSession.removePairedDevice(mac);

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setPenInfo(PenInfo penInfo) {
        this.penInfo = penInfo;
    }



    public void onPenStateChanged(int newState){

    }

    public void onDeviceMessage(String message) {

    }


    public void onStatusFlagChanged(boolean isFlagged) {
    }

    public void onSessionReady() {
    }

    public void onPenFound() {
    }


    public void onConnectionChanged(boolean isConnected) {
    }
    public void onSessionStopped() {
    }

    public boolean isPenConnected()  {
        return false;

    }


    /**
     * Returns null when the session call throws RemoteException.
     */
    public String readPenName() {
        String penName = null;
        try {
            penName= deviceSession.getPenName();
        } catch (RemoteException e) {

        }
        return penName;
    }

    public PenInfo getDefaultPenInfo() {
        return null;
    }

    public boolean isSupportedOption(int feature)  {
        return false;
    }



    public boolean updateHandOrientation( boolean isLeftHand) {
        return deviceSession.setHandOrientation( isLeftHand );
    }

    public boolean updateSoundOnSetting( boolean isSoundOn ) {
        return deviceSession.setSoundOnSetting( isSoundOn );
    }


    private long lastFindToggleTime = 0;

    /**
     * A call within 5000 ms of starting stops finding and resets the timestamp to 0. Otherwise it
     * starts again. Example: start at 10000, call at 13000 stops, call at 16000 starts.
     */
    public void toggleFindPen() {
        try {
            if ( 0 != lastFindToggleTime && System.currentTimeMillis() - lastFindToggleTime <= 5000) {
                deviceSession.getCommandTransport().stopFindingConnectedPen();
                lastFindToggleTime = 0;
            } else {
                deviceSession.getCommandTransport().startFindingConnectedPen();
                lastFindToggleTime = System.currentTimeMillis();
            }
        } catch (RemoteException e) {

            e.printStackTrace();
        }
    }

    public boolean renamePen(String newName) {
        return deviceSession.setPenName( newName );
    }




    public UserActivationInfo getPenCallback() {
        return null;
    }

    public PenInfo getPenInfo()  {

        return this.penInfo;
    }

    public String lookupString(String name, String defaultString) {
        return null;
    }

    public boolean isPenPaired() {
        return false;
    }

    public boolean isPenNameValid(String name) {
        return false;
    }
    /**
     * The screen closes only if unpairing returns normally. On RemoteException it stays open.
     */
    public void unpairPen() {
        try {
            deviceSession.unpairThePen();
            this.finish();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }




}
