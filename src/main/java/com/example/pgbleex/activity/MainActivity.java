package com.example.pgbleex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;

import com.belravan.android.sdk.bleconnectivity.ByteUtils;
import com.belravan.android.sdkservice.data.ArchiveInfo;
import com.belravan.android.sdkservice.data.DocumentInfo;
import com.belravan.android.sdkservice.data.PenInfo;
import com.belravan.android.sdkservice.devicesession.LSDeviceSession;
import com.belravan.android.sdkservice.devicesession.LSSessionConnectionResultListener;
import com.belravan.android.sdkservice.devicesession.device.LSDeviceConnection;
import com.belravan.android.sdkservice.devicesession.device.LSDeviceRecord;
import com.belravan.android.sdkservice.lsdatastore.customtypes.Coordinate;
import com.belravan.android.sdkservice.lsdatastore.data.Stroke;
import com.belravan.android.sdkservice.lsdatastore.data.events.ButtonEvent;
import com.belravan.android.sdkservice.lsdatastore.data.events.Event;
import com.belravan.android.sdkservice.lsdatastore.data.events.PageEvent;
import com.belravan.android.sdkservice.lsdatastore.data.events.StrokeEvent;
import com.belravan.android.sdkservice.lsdatastore.data.events.VESButtonType;
import com.belravan.android.sdkservice.transport.LSTransport;
import com.belravan.companion.helpers.CallbackHandler;
import com.belravan.companion.helpers.LSDeviceSessionCallbackHandler;
import com.belravan.companion.helpers.LSSessionConnectionDataListenerHandler;
import com.example.pgbleex.BuildConfig;
import com.example.pgbleex.bean.PenStrockBean;
import com.example.pgbleex.bean.PenStrockDataBean;
import com.example.pgbleex.database.AppDocument;
import com.example.pgbleex.database.AppStroke;
import com.example.pgbleex.database.DatabaseHelper;
import com.example.pgbleex.fragment.PagerAdapter;
import com.example.pgbleex.service.AudioPlayService;
import com.example.pgbleex.service.AudioRecorderService;
import com.example.pgbleex.service.DownloadRequestService;
import com.example.pgbleex.util.MyApp;
import com.example.pgbleex.view.TouchImageView;
import com.google.gson.Gson;
import com.tratagroup.irxretailerdemo.R;

import java.io.File;
import java.io.FileWriter;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Main screen: the dashboard and the documents list as the two pages of PagerAdapter.
 * It is the app's CallbackHandler: the pen session it starts reports back here.
 */
public class MainActivity extends AppCompatActivity implements CallbackHandler, LSSessionConnectionResultListener {

    private static final String TAG = MainActivity.class.getSimpleName();

    ViewPager viewPager;
    LSDeviceSession deviceSession;
    /** The connected pen, from its opened-device record. */
    String penId;
    /** The page being written; a page change saves it as a document. */
    PenStrockDataBean currentPage;
    /** An audio note for the current document is being recorded. */
    boolean recording;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new PagerAdapter(getSupportFragmentManager()));

        deviceSession = new LSDeviceSession(this, ByteUtils.fromHexString(BuildConfig.AUTH_TOKEN));
        deviceSession.startSession(new LSDeviceSessionCallbackHandler(this),
                new LSSessionConnectionDataListenerHandler(this), this);
    }

    @Override
    protected void onDestroy() {
        // The page being written is saved as a page change would, so leaving the screen loses no order
        if (currentPage != null && !currentPage.strokes.isEmpty()) {
            savePage(currentPage);
        }
        deviceSession.stopSession();
        super.onDestroy();
    }

    /**
     * The options menu (home_menu) opens the SDK's pen screens through the session.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_pen_list) {
            deviceSession.showPenList();
        } else if (id == R.id.action_pen_settings) {
            deviceSession.showPenSettings();
        } else if (id == R.id.action_scan_and_connect) {
            deviceSession.manualScanAndConnect();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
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

    /**
     * Events may come on the service's threads; pages, strokes and buttons are handled on the UI
     * thread.
     */
    @Override
    public void handleEvent(final LSDeviceSession lsDeviceSession, final Event event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (event.getEventType()) {
                    case PAGE_ADDRESS:
                        openPage(((PageEvent) event).getPage().getPageAddress());
                        break;
                    case STROKE:
                        addStroke(((StrokeEvent) event).getStroke());
                        break;
                    case BUTTON:
                        onButton(deviceSession, (ButtonEvent) event);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /** Makes the page current; the page it leaves, if written on, is saved as a document. */
    void openPage(long pageAddress) {
        String id = String.valueOf(pageAddress);
        if (currentPage != null && currentPage.id.equals(id)) {
            return;
        }
        if (currentPage != null && !currentPage.strokes.isEmpty()) {
            savePage(currentPage);
        }
        currentPage = new PenStrockDataBean();
        currentPage.id = id;
        showPage();
    }

    /** Keeps the stroke on its page as an AppStroke (times relative to its start) and shows it. */
    void addStroke(Stroke stroke) {
        openPage(stroke.getPageAddress());
        AppStroke appStroke = new AppStroke();
        appStroke.setPage(currentPage.id);
        appStroke.setDevice_id(penId);
        appStroke.setT_start(stroke.getStartTime());
        for (Coordinate coordinate : stroke.getCoordinates()) {
            appStroke.t_rel.add(coordinate.getTime() - appStroke.getT_start());
            appStroke.f.add((byte) coordinate.getPressure());
            appStroke.x.add((short) coordinate.x);
            appStroke.y.add((short) coordinate.y);
        }
        currentPage.strokes.add(appStroke);
        showPage();
    }

    void showPage() {
        TouchImageView imageView = findViewById(R.id.imageView);
        if (imageView != null) {
            imageView.drawStrokes(currentPage.strokes);
        }
    }

    /**
     * Saves the page as a pending document: its strokes as a JSON file and a document row, then
     * refreshes the list and starts the upload.
     */
    void savePage(PenStrockDataBean page) {
        PenStrockBean penStrockBean = new PenStrockBean();
        penStrockBean.device_id = penId;
        penStrockBean.pages.add(page);
        try {
            File dir = new File(getFilesDir(), "strokes");
            dir.mkdirs();
            File file = new File(dir, "Page_" + page.id + "_" + System.currentTimeMillis() + ".json");
            FileWriter writer = new FileWriter(file);
            new Gson().toJson(penStrockBean, writer);
            writer.close();

            AppDocument document = new AppDocument();
            document.setId(page.id);
            document.setName("Page " + page.id);
            document.setMessage("Waiting for Upload");
            document.setStrokeType("pen");
            document.setStrokePath(file.getAbsolutePath());
            document.setDatetime(new Date());
            document.setStatus(0);
            document.setTxnId(UUID.randomUUID().toString());
            document.setUserCode(MyApp.USERPreferences.getUserCode(this));
            DatabaseHelper.getInstance(this).getAppDocumentDao().create(document);
        } catch (Exception e) {
            Log.e(TAG, "savePage: " + e.getMessage());
            return;
        }
        Intent intent = new Intent("com.traatagroup.livepen.download");
        intent.putExtra("type", 0);
        sendBroadcast(intent);
        startService(new Intent(this, DownloadRequestService.class));
    }

    /**
     * The pen's record button starts an audio note for the current document; its pause and stop
     * buttons end it (the note is saved when the recorder stops) and play the cue. The pen is
     * told each step.
     */
    void onButton(LSDeviceSession lsDeviceSession, ButtonEvent buttonEvent) {
        Intent intent = new Intent(this, AudioRecorderService.class);
        try {
            switch (buttonEvent.getButtonType()) {
                case VES_RECORDBUTTON:
                    if (!recording) {
                        intent.putExtra("DOCID", currentPage != null ? currentPage.id : String.valueOf(buttonEvent.getPageAddress()));
                        intent.putExtra("PENID", penId);
                        intent.putExtra("FILETYPE", "audio");
                        startService(intent);
                        recording = true;
                        lsDeviceSession.getCommandTransport().audioRecordingStarted();
                    }
                    break;
                case VES_PAUSEBUTTON:
                case VES_STOPBUTTON:
                    if (recording) {
                        stopService(intent);
                        recording = false;
                        startService(new Intent(this, AudioPlayService.class).putExtra("resId", R.raw.note_saved));
                        if (buttonEvent.getButtonType() == VESButtonType.VES_PAUSEBUTTON) {
                            lsDeviceSession.getCommandTransport().audioRecordingPaused();
                        } else {
                            lsDeviceSession.getCommandTransport().audioRecordingStopped();
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch (RemoteException e) {
            Log.e(TAG, "onButton: " + e.getMessage());
        }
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
        penId = deviceRecord.getDeviceID();
    }

    @Override
    public void onScanningStopped(LSDeviceSession lsDeviceSession, LSDeviceConnection lsDeviceConnection) {
    }
}
