/*
 * Shows stored documents in a RecyclerView, one row per document id. onCreateView binds the views
 * and builds an empty list that the adapter shares. onResume registers a receiver for the download
 * action and calls refresh, which reloads that list in place from the database and shows or hides
 * the empty view. onPause unregisters the receiver. The receiver refreshes whenever
 * DownloadRequestService broadcasts a status of 1, 2 or 3 on that action, so upload progress
 * appears while the fragment is resumed.
 */
package com.example.pgbleex.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.example.pgbleex.adapter.DocumentDataListAdapter;
import com.example.pgbleex.database.AppDocument;
import com.example.pgbleex.database.DatabaseHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.tratagroup.irxretailerdemo.R;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HomeFragment extends Fragment {


    /**
     * A new instance is made in each onCreateView, registered in onResume and unregistered in
     * onPause.
     */
    private DocumentReceiver receiver;

    @BindView(R.id.listViewNotification)
    RecyclerView listViewNotification;

    /**
     * This is the same list object the adapter was given, so refresh changes its contents and
     * never replaces it.
     */
    List<AppDocument> documents;
    @BindView(R.id.emptyView)
    TextView emptyView;
    private DocumentDataListAdapter adapter;


    /**
     * Maps each raw row by column position, so indices 0 to 12 must stay in step with the select
     * list. An SQLException gives the empty list made on the first line of the method.
     */
    public List<AppDocument> loadDocuments(Context context) {
        List<AppDocument> results = new ArrayList<>();
        Dao<AppDocument, Integer> dao = DatabaseHelper.getInstance(context).getAppDocumentDao();
        // A datetime text that doesn't fit this pattern is skipped in the mapper, leaving that
        // document's datetime unset.
        final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);


        // For example, three rows sharing id A come back as one row with Count 3. A single row
        // with a null id has COUNT(id) 0, which the CASE turns into 1. Rows with the highest
        // _autoId come first.
        try {
            // Groups documents by id with their count; rows without an id stay separate
            GenericRawResults<AppDocument> rawResults = dao.queryRaw("select CASE WHEN COUNT(id) IS 0 THEN 1 ELSE COUNT(id) END as Count,_autoId ,id ,name ,message ,strokeType ,strokePath ,imgFilePath ,datetime ,status ,userCode ,orderCode ,txnId from document GROUP BY ifnull( id,RANDOM()) order by _autoId desc",
                    new RawRowMapper<AppDocument>() {

                        // Count, _autoId and status go through parseInt, so a null or non-numeric
                        // value there throws NumberFormatException, which the SQLException catch
                        // does not handle.
                        public AppDocument toDocument(String[] columnNames, String[] columns) {
                            AppDocument doc = new AppDocument();
                            doc.setCount(Integer.parseInt(columns[0]));
                            doc.setAutoId(Integer.parseInt(columns[1]));
                            doc.setId(columns[2]);
                            doc.setName(columns[3]);
                            doc.setMessage(columns[4]);
                            doc.setStrokeType(columns[5]);
                            doc.setStrokePath(columns[6]);
                            doc.setImgFilePath(columns[7]);
                            try {
                                doc.setDatetime(df.parse(columns[8]));
                            } catch (Exception ignored) {
                            }


                            doc.setStatus(Integer.parseInt(columns[9]));
                            doc.setUserCode(columns[10]);
                            doc.setOrderCode(columns[11]);
                            doc.setTxnId(columns[12]);
                            return doc;
                        }

                        @Override
                        public AppDocument mapRow(String[] columnNames, String[] resultColumns) throws SQLException {
                            return toDocument(columnNames, resultColumns);
                        }

                    });

            // getResults reads every row into a list, and close then releases the underlying
            // cursor.
            results = rawResults.getResults();
            rawResults.close();
        } catch (SQLException e) {
            e.getMessage();

        }
        return results;
    }

    /**
     * Needs onCreateView to have run, so that documents, adapter and emptyView are set. It queries
     * the database on the calling thread.
     */
    public void refresh() {
        documents.clear();
        documents.addAll(loadDocuments(getActivity()));
        // The adapter is notified after the shared list is refilled. The empty view then follows
        // the new size.
        adapter.notifyDataSetChanged();
        if (documents.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);

        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and home_menu is not shown.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.home_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.home_fragment, container, false);
        ButterKnife.bind(this, v);
        receiver = new DocumentReceiver();
        listViewNotification.setHasFixedSize(true);
        listViewNotification.setLayoutManager(new LinearLayoutManager(getActivity()));
        documents = new ArrayList<>();
        // The adapter gets the same list that refresh later fills.
        adapter = new DocumentDataListAdapter(getActivity(), documents);
        listViewNotification.setAdapter(adapter);
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. For example, if registration failed in onResume, the error is swallowed
            // here.
            getActivity().unregisterReceiver(receiver);
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            IntentFilter filter = new IntentFilter();
            // This must equal the action DownloadRequestService sets on its broadcastIntent, or
            // the list won't update during uploads.
            filter.addAction("com.traatagroup.livepen.download");
            getActivity().registerReceiver(receiver, filter);

        } catch (Exception ignored) {

        }
        // This runs even if registration failed, so the list is reloaded on every resume.
        refresh();
    }

    public class DocumentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // type holds a document status. Values 0 to 3 all reload the list. A missing extra
            // reads as -1 and is ignored.
            switch (intent.getIntExtra("type", -1)) {
                case 0:
                    refresh();
                    break;
                case 1:
                    refresh();
                    break;
                case 2:
                    refresh();
                    break;
                case 3:
                    refresh();
                    break;
                default:
                    break;
            }
        }
    }


}
