package com.example.pgbleex.activity;

import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.belravan.android.sdk.bleconnectivity.ByteUtils;
import com.belravan.android.sdkservice.data.ArchiveInfo;
import com.belravan.android.sdkservice.data.DocumentInfo;
import com.belravan.android.sdkservice.data.PenInfo;
import com.belravan.android.sdkservice.devicesession.LSDeviceSession;
import com.belravan.android.sdkservice.devicesession.LSSessionConnectionResultListener;
import com.belravan.android.sdkservice.devicesession.device.LSDeviceConnection;
import com.belravan.android.sdkservice.devicesession.device.LSDeviceRecord;
import com.belravan.android.sdkservice.lsdatastore.data.events.Event;
import com.belravan.android.sdkservice.transport.LSTransport;
import com.belravan.companion.helpers.CallbackHandler;
import com.belravan.companion.helpers.LSDeviceSessionCallbackHandler;
import com.belravan.companion.helpers.LSSessionConnectionDataListenerHandler;
import com.example.pgbleex.BuildConfig;
import com.example.pgbleex.fragment.PagerAdapter;
import com.tratagroup.irxretailerdemo.R;

import java.util.List;

/**
 * Main screen: the dashboard and the documents list as the two pages of PagerAdapter.
 * It is the app's CallbackHandler: the pen session it starts reports back here.
 */
public class MainActivity extends AppCompatActivity implements CallbackHandler, LSSessionConnectionResultListener {

    private static final String TAG = MainActivity.class.getSimpleName();

    ViewPager viewPager;
    LSDeviceSession deviceSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(new PagerAdapter(getSupportFragmentManager()));

        deviceSession = new LSDeviceSession(this, ByteUtils.fromHexString(BuildConfig.AUTH_TOKEN));
        deviceSession.startSession(new LSDeviceSessionCallbackHandler(this),
                new LSSessionConnectionDataListenerHandler(this), this);
    }

    @Override
    protected void onDestroy() {
        deviceSession.stopSession();
        super.onDestroy();
    }

    @Override
    public IBinder asBinder() {
        return null;
    }

    @Override
    public void onSessionStarted(boolean success, LSDeviceSession lsDeviceSession, String sessionKey) {
        Log.d(TAG, "onSessionStarted: " + success);
    }

    @Override
    public void onSessionResumed(boolean success, LSDeviceSession lsDeviceSession, String sessionKey) {
        Log.d(TAG, "onSessionResumed: " + success);
    }

    @Override
    public void onSessionConnectionResult(boolean success, LSDeviceConnection connection, String status) {
    }

    @Override
    public void onSessionInitialized(boolean success, LSDeviceSession lsDeviceSession, String status) {
    }

    @Override
    public void onSessionPaused(boolean success, LSDeviceSession lsDeviceSession, String status) {
    }

    @Override
    public void onSessionStopped(boolean success, LSDeviceSession lsDeviceSession, String status) {
    }

    @Override
    public void onArchiveTable(List<ArchiveInfo> archiveList) {
    }

    @Override
    public void handleEvent(LSDeviceSession lsDeviceSession, Event event) {
    }

    @Override
    public void onDocumentInfo(DocumentInfo documentInfo) {
    }

    @Override
    public void onPenInfo(PenInfo penInfo) {
    }

    @Override
    public void onDeviceAutoPaired(LSDeviceSession lsDeviceSession, LSDeviceRecord deviceRecord) {
    }

    @Override
    public void onDeviceObserved(LSDeviceSession lsDeviceSession, LSDeviceRecord deviceRecord, LSTransport lsTransport) {
    }

    @Override
    public void onDisconnectedDevice(LSDeviceSession lsDeviceSession, LSDeviceConnection lsDeviceConnection) {
    }

    @Override
    public void onOpenedDeviceEvent(LSDeviceSession lsDeviceSession, LSDeviceRecord deviceRecord, LSDeviceConnection lsDeviceConnection) {
    }

    @Override
    public void onScanningStopped(LSDeviceSession lsDeviceSession, LSDeviceConnection lsDeviceConnection) {
    }
}
