package com.belravan.android.sdk.app;

import android.os.Bundle;

/**
 * Base class for activities that have the isInteractive() semantic, allowing
 * the activity to know that event handlers should still be active and that
 * the user can still interact with the UI, i.e. the activity is resumed and
 * neither finishing nor destroyed.
 */
public class SessionActivity extends PenBaseActivity {
    private boolean started = false;
    private boolean resumed = false;
    private DialogQueue activityHelper;

    public DialogQueue getActivityHelper() {
        return activityHelper;
    }

    public boolean isInteractive() {
        return !isDestroyed() && resumed && !isFinishing();
    }

    public boolean isStarted() {
        return started;
    }

    protected void setStarted(boolean started) {
        this.started = started;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityHelper = new DialogQueue(this);
    }

    /*
     * Called when your activity's onPause() method is called
     */
    @Override
    protected void onPause() {
        resumed = false;
        activityHelper.dismissCurrent();
        activityHelper.clearQueue();
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set only after super.onResume() returns.
        resumed = true;
    }


}
