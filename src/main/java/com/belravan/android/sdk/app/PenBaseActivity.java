package com.belravan.android.sdk.app;

import android.support.v7.app.AppCompatActivity;

import com.belravan.android.sdkservice.data.PenInfo;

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
     * The pen commands below go through PenSessionManager, which holds the service binding; each
     * does nothing (false/null) until the service is bound.
     */
    private PenInfo penInfo;

    /**
     * Starts true; skipping registration clears it, and RegistrationFragment then builds no view.
     */
    public boolean needsRegistration = true;

    /**
     * true when another app opened these screens through the service's intents; the registration
     * screen then finishes the activity when it is done.
     */
    public boolean fromService = false;

    public static boolean isSimulated() {
        return false;
    }


    /**
     * A RemoteException is printed and swallowed, so the caller cannot tell whether the device was
     * removed.
     */
    public void forgetPairedDevice(byte[] mac){
        PenSessionManager.getInstance().removePairedDevice(mac);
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
        return PenSessionManager.getInstance().getPenName();
    }

    public PenInfo getDefaultPenInfo() {
        return null;
    }

    public boolean isSupportedOption(int feature)  {
        return false;
    }



    public boolean updateHandOrientation( boolean isLeftHand) {
        return PenSessionManager.getInstance().setHandOrientation( isLeftHand );
    }

    public boolean updateSoundOnSetting( boolean isSoundOn ) {
        return PenSessionManager.getInstance().setSoundOnSetting( isSoundOn );
    }


    /**
     * A call within 5000 ms of starting stops finding. Otherwise it starts again. Example: start
     * at 10000, call at 13000 stops, call at 16000 starts.
     */
    public void toggleFindPen() {
        PenSessionManager.getInstance().toggleFindPen();
    }

    public boolean renamePen(String newName) {
        return PenSessionManager.getInstance().setPenName( newName );
    }


    public void setDialogShowing(boolean showing) {
    }

    public void setState(int state) {
    }

    public void saveRegistrationQuery(String query) {
    }

    public void processRegistrationQuery(String query) {
    }

    public void updateActionBar() {
        supportInvalidateOptionsMenu();
    }

    public UserActivationInfo getUserActivationInfo() {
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
        if (PenSessionManager.getInstance().unpairThePen()) {
            this.finish();
        }
    }




}
