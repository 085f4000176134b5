/*
 * Records microphone audio to an .m4a file or plays an audio file back, chosen by the starting
 * intent's flags. onStartCommand keeps the intent's extras in fields, and onDestroy reads them.
 * Stopping the service finalises a recording: onDestroy stops the recorder and stores an
 * AppAVIAttachment row with status 0. It then broadcasts on the upload action. filePath is set
 * once in onCreate, so each service instance writes at most one recording file.
 */
package com.example.pgbleex.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.IBinder;

import com.example.pgbleex.database.AppAVIAttachment;
import com.example.pgbleex.database.DatabaseHelper;
import com.example.pgbleex.util.MyApp;
import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AudioRecorderService extends Service {
    /**
     * This is non-null only after a record start. onDestroy uses it to decide whether anything is
     * saved.
     */
    private MediaRecorder recorder;

    private String filePath;
    private Intent intent;
    private MediaPlayer player;
    String audioPath;
    int startFlags;

    String docId;
    String penId;
    String fileType;
    /**
     * Set in onStartCommand before any recorder is made, so onDestroy's save path always has it.
     */
    private Context context;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //Create file path
        File extStore = Environment.getExternalStorageDirectory();
        File dir = new File(extStore.getAbsolutePath() + "/irx/audio/");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The path is fixed once per service instance, e.g. Audio_ followed by day, month, year,
        // 24-hour hour, minute and second, then .m4a (MPEG-4 with AAC, as recorded).
        SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyyHHmmss");
        String timestamp = dateFormat.format(new Date());
        filePath = dir.getAbsolutePath() + "/Audio_" + timestamp + ".m4a";
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.release();
            player = null;
        }
        // Only a recording is saved: not playback, nor a recorder that failed to start or got no
        // data (stop() throws then).
        if (recorder == null) {
            return;
        }
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            recorder.release();
            recorder = null;
            return;
        }
        recorder.release();
        recorder = null;
        // The database is opened for writing before the DAO is used.
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
        databaseHelper.getWritableDatabase();
        Dao<AppAVIAttachment, Integer> appAVAttachmentDao = databaseHelper.getAppAVAttachmentDao();
        AppAVIAttachment attachment = new AppAVIAttachment();
        attachment.setPenId(penId);
        attachment.setDocId(docId);
        attachment.setFilePath(filePath);
        attachment.setFileType(fileType);
        attachment.setDatetime(new Date());
        // Status 0 marks the attachment as waiting for upload. The broadcast below sends this same
        // value as its type.
        attachment.setMessage("Waiting for Upload");
        attachment.setStatus(0);

        try {

            appAVAttachmentDao.create(attachment);
            // The toast appears only when the row was created. A failed create is dropped, and the
            // broadcast below is still sent.
            MyApp.showMessage(context, "Audio recorded successfully");
        } catch (Exception e) {
            e.getMessage();
        }

        Intent uploadIntent = new Intent();
        uploadIntent.setAction("com.traatagroup.livepen.upload");
        uploadIntent.putExtra("type", attachment.getStatus());
        sendBroadcast(uploadIntent);

    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {

        this.intent = intent;
        this.startFlags = flag;
        // The intent flags select the mode: 0 records, 1 plays back
        int type = this.intent.getFlags();
        // Each start overwrites these fields, so a saved attachment takes DOCID, PENID and
        // FILETYPE from the last start before the service stops.
        context = getApplicationContext();
        docId = this.intent.getStringExtra("DOCID");
        penId = this.intent.getStringExtra("PENID");
        fileType = this.intent.getStringExtra("FILETYPE");
        audioPath = this.intent.getStringExtra("Audio");

        // A record start while a recording runs leaves that recording going.
        if (type == 0 && recorder == null) {

            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // All recordings of this instance go to the one path set in onCreate.
            recorder.setOutputFile(filePath);


            try {
                recorder.prepare();
                // If prepare or start fails, the recorder stays set. onDestroy's stop then throws,
                // and nothing is saved.
                recorder.start();

                MyApp.showMessage(context,"Recording started");
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (type == 1) {

            // A new playback releases the player of the one before.
            if (player != null) {
                player.release();
            }
            player = new MediaPlayer();
            try {

                // The message is shown before setDataSource, so it appears even when the file
                // can't be opened.
                MyApp.showMessage(context,"Playing Audio");
                player.setDataSource(audioPath);
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                player.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The service ends when the file has played, releasing the player.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // stopSelf destroys the whole service, so a recording still running in this
                    // instance is also stopped and saved by onDestroy.
                    stopSelf();
                }
            });
            player.start();
        }

        // The service is not recreated after the system kills it, so an unfinished recording is
        // not saved that way.
        return Service.START_NOT_STICKY;
    }

}
