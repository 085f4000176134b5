/*
 * Feeds pen events to MainActivity through LSSessionConnectionDataListenerHandler and checks what
 * the app makes of them. Strokes draw the dashboard image, a page change or the activity's destroy
 * saves the written page as a document with its strokes in JSON, and the record and stop buttons
 * drive the audio services and save an attachment row; the audio services' play mode and cue are
 * also checked on their own. setUp empties both tables, sets the user code and opens a device
 * record with id "pen-1" on the activity's session, so every test starts from no rows and with
 * that device id.
 */
package com.example.pgbleex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.belravan.android.sdkservice.devicesession.device.LSDeviceRecord;
import com.belravan.android.sdkservice.lsdatastore.customtypes.Coordinate;
import com.belravan.android.sdkservice.lsdatastore.data.DataStroke;
import com.belravan.android.sdkservice.lsdatastore.data.events.ButtonEvent;
import com.belravan.android.sdkservice.lsdatastore.data.events.PageEvent;
import com.belravan.android.sdkservice.lsdatastore.data.events.StrokeEvent;
import com.belravan.android.sdkservice.lsdatastore.data.events.VESButtonType;
import com.belravan.companion.helpers.LSSessionConnectionDataListenerHandler;
import com.example.pgbleex.bean.PenStrockBean;
import com.example.pgbleex.database.AppAVIAttachment;
import com.example.pgbleex.database.AppDocument;
import com.example.pgbleex.database.DatabaseHelper;
import com.example.pgbleex.service.AudioPlayService;
import com.example.pgbleex.service.AudioRecorderService;
import com.example.pgbleex.service.DownloadRequestService;
import com.example.pgbleex.util.MyApp;
import com.google.gson.Gson;
import com.tratagroup.irxretailerdemo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileReader;
import java.util.List;

/** A7 (pen data into the app) and A8 (audio notes), delivered as the companion data handler forwards them. */
@RunWith(RobolectricTestRunner.class)
public class PenDataTest {

    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private LSSessionConnectionDataListenerHandler data;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MyApp.USERPreferences.setUserCode(app, "RTL0001");
        // Both tables are emptied so that the row counts the tests assert start from zero.
        DatabaseHelper.getInstance(app).getAppDocumentDao().executeRaw("delete from document");
        DatabaseHelper.getInstance(app).getAppAVAttachmentDao().executeRaw("delete from audioVideoImgAttachment");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // The device id "pen-1" opened here is the one later found in the saved stroke file and in
        // the attachment row.
        main.onOpenedDeviceEvent(main.deviceSession, new LSDeviceRecord("pen-1", "Pen"), null);
        data = new LSSessionConnectionDataListenerHandler(main);
        // Robolectric's MediaPlayer needs media info for each source it is given; every source
        // here gets a 100 ms duration and no preparation delay, so the players can prepare and
        // start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    /**
     * Each x, y pair becomes one point, timed 1000 + 10 * i with i stepping by 2, so the points
     * lie 20 ms apart: three pairs give 1000, 1020 and 1040. An odd count of values throws on the
     * missing y.
     */
    private void stroke(long page, int... xy) throws Exception {
        DataStroke stroke = new DataStroke(page, true);
        for (int i = 0; i < xy.length; i += 2) stroke.addCoordinate(new Coordinate(xy[i], xy[i + 1], 30, 1000 + 10 * i));
        data.onStrokeEvent(main.deviceSession, new StrokeEvent(stroke));
    }

    /**
     * Skipped intents are consumed, so a later call sees only the services started after the one
     * it returns.
     */
    private Intent nextStarted(Class<?> service) {
        Intent intent;
        do { // MainActivity's pen session starts the SDK service first
            intent = shadowOf(app).getNextStartedService();
        } while (!service.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    private void button(VESButtonType type) throws Exception {
        data.onButtonEvent(main.deviceSession, new ButtonEvent(type, 7, new byte[0], new byte[0], true));
    }

    @Test
    public void strokesShowOnTheDashboardAndAPageChangeSavesTheDocumentTheListShows() throws Exception {
        stroke(7, 100, 100, 200, 150, 300, 120);
        stroke(7, 50, 400, 60, 420);
        // Two strokes on page 7 draw a bitmap, but nothing is saved until the page changes.
        assertTrue(((ImageView) main.findViewById(R.id.imageView)).getDrawable() instanceof BitmapDrawable);
        assertEquals(0, DatabaseHelper.getInstance(app).getAppDocumentDao().countOf());

        // The change to page 8 saves page 7 as document "7", with status 0, the user code from
        // setUp and a stroke file in JSON; the first stroke's relative times come out [0, 20, 40]
        // because of the 20 ms spacing in stroke().
        data.onPageEvent(main.deviceSession, new PageEvent(8));
        List<AppDocument> documents = DatabaseHelper.getInstance(app).getAppDocumentDao().queryForAll();
        assertEquals(1, documents.size());
        AppDocument document = documents.get(0);
        assertEquals("7", document.getId());
        assertEquals(0, document.getStatus());
        assertEquals("RTL0001", document.getUserCode());
        assertTrue(document.getTxnId() != null && document.getDatetime() != null);
        PenStrockBean saved = new Gson().fromJson(new FileReader(document.getStrokePath()), PenStrockBean.class);
        assertEquals("pen-1", saved.device_id);
        assertEquals(2, saved.pages.get(0).strokes.size());
        assertEquals("[100, 200, 300]", saved.pages.get(0).strokes.get(0).x.toString());
        assertEquals("[0, 20, 40]", saved.pages.get(0).strokes.get(0).t_rel.toString());
        // The save also starts DownloadRequestService.
        nextStarted(DownloadRequestService.class);

        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(1);
        // The switch to the list page is posted work, so the looper runs before the list's items
        // are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.listViewNotification)).getAdapter().getItemCount());
        // The new page has no strokes yet: a further page change saves nothing.
        data.onPageEvent(main.deviceSession, new PageEvent(9));
        assertEquals(1, DatabaseHelper.getInstance(app).getAppDocumentDao().countOf());
        // The page being written when the main screen goes is saved too.
        stroke(9, 10, 10, 20, 20);
        controller.pause().stop().destroy();
        assertEquals(2, DatabaseHelper.getInstance(app).getAppDocumentDao().countOf());
    }

    @Test
    public void recordAndStopButtonsRecordAnAudioNoteForTheDocument() throws Exception {
        stroke(7, 100, 100, 200, 150);
        // The record button starts AudioRecorderService for the document being written, page 7,
        // with no flags; since Robolectric runs no service by itself, the test builds the service.
        button(VESButtonType.VES_RECORDBUTTON);
        Intent record = nextStarted(AudioRecorderService.class);
        assertEquals(0, record.getFlags());
        assertEquals("7", record.getStringExtra("DOCID"));
        ServiceController<AudioRecorderService> recorder = Robolectric.buildService(AudioRecorderService.class, record).create().startCommand(0, 1);

        // Stop stops the recorder and starts AudioPlayService with the note_saved cue; the
        // attachment row is checked only after recorder.destroy().
        button(VESButtonType.VES_STOPBUTTON);
        assertEquals(AudioRecorderService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(R.raw.note_saved, nextStarted(AudioPlayService.class).getIntExtra("resId", -1));
        recorder.destroy();
        List<AppAVIAttachment> notes = DatabaseHelper.getInstance(app).getAppAVAttachmentDao().queryForAll();
        assertEquals(1, notes.size());
        assertEquals("7", notes.get(0).getDocId());
        assertEquals("pen-1", notes.get(0).getPenId());
        assertTrue(notes.get(0).getFilePath().endsWith(".m4a"));
    }

    @Test
    public void playModePlaysAFileWithoutSavingANoteAndTheCueResourcePlays() throws Exception {
        // Flags 1 together with an Audio path is the mode that plays a file, and no attachment row
        // is saved for it.
        Intent play = new Intent(app, AudioRecorderService.class).putExtra("Audio", "/sdcard/irx/audio/Audio_1.m4a")
                .setFlags(1);
        Robolectric.buildService(AudioRecorderService.class, play).create().startCommand(0, 1).destroy();
        assertEquals(0, DatabaseHelper.getInstance(app).getAppAVAttachmentDao().countOf());

        AudioPlayService cue = Robolectric.buildService(AudioPlayService.class,
                new Intent(app, AudioPlayService.class).putExtra("resId", R.raw.note_saved)).create().startCommand(0, 1).get();
        // The player field is private, so it is read by reflection; it can be playing because
        // setUp gave every source a duration and no preparation delay.
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(cue, "player")).isPlaying());
    }
}
