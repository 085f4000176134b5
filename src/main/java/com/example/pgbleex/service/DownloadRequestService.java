/*
 * Runs each request intent on the IntentService worker thread, one at a time. For each selected
 * document it saves status 1 and broadcasts it, then sends the strokes file and text fields to the
 * order endpoint synchronously. It then saves status 2 on success or 3 on any failure and
 * broadcasts again. A document at status 3 still matches the query, so it is picked up again on
 * the next run.
 */
package com.example.pgbleex.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.example.pgbleex.BuildConfig;
import com.example.pgbleex.database.AppDocument;
import com.example.pgbleex.database.DatabaseHelper;
import com.example.pgbleex.util.MyApp;
import com.example.pgbleex.webapi.ApiRestClient;
import com.example.pgbleex.webapi.URLS;
import com.example.pgbleex.webapi.WebService;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Response;

/**
 * Uploads each document whose status is not 2, oldest first, or only the one whose _autoId the
 * "DOCUMENTData" extra names (Resend). Every status change is broadcast on
 * the download action that HomeFragment listens for.
 */
public class DownloadRequestService extends IntentService {
    /**
     * One intent is reused for every broadcast. putExtra overwrites "type" each time, so each
     * broadcast carries the status just set.
     */
    Intent broadcastIntent = new Intent();

    public DownloadRequestService() {
        super("DownloadRequestService");
        broadcastIntent.setAction("com.traatagroup.livepen.download");

    }

    /**
     * requestedId of -1 selects every pending document. Any query error returns the empty list, so
     * nothing is uploaded.
     */
    public List<AppDocument> queryPendingDocuments(Context context,int requestedId) {
        List<AppDocument> results = new ArrayList<>();
        try {
            Dao<AppDocument, Integer> dao = DatabaseHelper.getInstance(context).getAppDocumentDao();
            QueryBuilder<AppDocument, Integer> qb = dao.queryBuilder();
            if (requestedId==-1){
                qb.where().ne("status", 2);
            }else{
                // A named document that is already at status 2 is not matched, so it is never
                // uploaded a second time.
                qb.where().ne("status", 2).and().eq("_autoId",requestedId);
            }
            qb.orderBy("_autoId", true);
            results = dao.query(qb.prepare());
        } catch (Exception ignored) {
        }
        return results;
    }


    @Override
    protected synchronized void onHandleIntent(Intent intent) {
        // An ORDERURL system property overrides the base URL from the build config.
        WebService webService = new ApiRestClient().getWebService(System.getProperty("ORDERURL", BuildConfig.ORDERURL));
        Dao<AppDocument, Integer> dao = DatabaseHelper.getInstance(getApplicationContext()).getAppDocumentDao();
        final MediaType MEDIA_TYPE_TEXT = MediaType.parse("text/plain");
        List<AppDocument> documentResults = queryPendingDocuments(getApplicationContext(),intent.getIntExtra("DOCUMENTData",-1));
        for (AppDocument doc : documentResults) {
            // Status 1 is saved and broadcast before the upload, so the list shows it in progress.
            // If this update fails, no broadcast is sent, but the upload still goes ahead.
            doc.setStatus(1);
            doc.setMessage("Order Uploading");
            try {
                dao.update(doc);
                broadcastIntent.putExtra("type", doc.getStatus());
                sendBroadcast(broadcastIntent);
            } catch (Exception ignored) {

            }
            try {
                // Built inside the try, so a missing strokePath, txnId or userCode fails this
                // document (status 3) instead of the service.
                File file = new File(doc.getStrokePath());
                RequestBody requestFile = RequestBody.create(MediaType.parse("application/json"), file);
                // The file is sent as the "strokes" form part under its own file name, with a JSON
                // media type.
                MultipartBody.Part strokesPart = MultipartBody.Part.createFormData("strokes", file.getName(), requestFile);
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
                RequestBody strokeTimeStamp = RequestBody.create(MEDIA_TYPE_TEXT, formatter.format(doc.getDatetime()));
                // The order code part carries txnId, not the orderCode field.
                RequestBody orderCodeText = RequestBody.create(MEDIA_TYPE_TEXT, doc.getTxnId());
                RequestBody userCodeText = RequestBody.create(MEDIA_TYPE_TEXT, doc.getUserCode());
                // execute blocks this worker thread until the server answers or the call throws.
                Response<ResponseBody> resp = webService.order(MyApp.USERPreferences.getToken(getApplicationContext()), strokesPart, userCodeText, orderCodeText, strokeTimeStamp).execute();
                if (resp.isSuccessful()) {
                    // A 2xx response counts as uploaded only when its code equals
                    // URLS.KEY_VALUE.SUCCESS. For example, a different 2xx code sets status 3 with
                    // the HTTP message.
                    if (resp.code() == Integer.parseInt(URLS.KEY_VALUE.SUCCESS)) {
                        doc.setStatus(2);
                        doc.setName("Order Uploaded Successfully");
                        doc.setMessage(resp.message());
                        Log.e("Upload", "success");
                    } else {
                        doc.setStatus(3);
                        doc.setMessage(resp.message());
                    }
                } else {
                    doc.setStatus(3);
                    doc.setMessage(resp.message());
                }
            } catch (Exception e) {
                Log.e("Upload", "error");
                // Any exception ends here as status 3, including I/O failures, a null datetime in
                // format, and a SUCCESS value that fails to parse.
                doc.setStatus(3);
                doc.setMessage("Error in Upload");
            }
            try {
                // The second broadcast carries the final status, 2 or 3, for this document.
                dao.update(doc);
                broadcastIntent.putExtra("type", doc.getStatus());
                sendBroadcast(broadcastIntent);
            } catch (Exception ignored) {
            }
        }
    }

}
