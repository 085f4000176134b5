package com.example.pgbleex;

import static com.example.pgbleex.LoginTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.example.pgbleex.activity.MainActivity;
import com.example.pgbleex.database.AppDocument;
import com.example.pgbleex.database.DatabaseHelper;
import com.example.pgbleex.service.DownloadRequestService;
import com.example.pgbleex.stubs.AppWebServer;
import com.example.pgbleex.util.MyApp;
import com.example.pgbleex.webapi.ApiRestClient;
import com.example.pgbleex.webapi.LoginRequestBean;
import com.j256.ormlite.dao.Dao;
import com.tratagroup.irxretailerdemo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/** A4 (documents list), A5 (row actions) and A6 (order upload to the server stand-in). */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {

    /**
     * Holds the orders folder and every strokes file, all removed after each test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Application app;
    private AppWebServer server;
    private File orders;
    private Dao<AppDocument, Integer> dao;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        orders = folder.newFolder("orders");
        // The users and versions files are read relative to the working directory; accepted orders
        // are written under orders.
        server = new AppWebServer(new File("stubs/users.properties"), new File("stubs/versions.properties"), orders);
        // Port 0 lets the server pick a free port, which start returns.
        int port = server.start(0);
        // Set before any service runs, so uploads go to this server's order path.
        System.setProperty("ORDERURL", "http://127.0.0.1:" + port + "/api/OrderService.svc/");
        LoginRequestBean user = new LoginRequestBean();
        user.id = "retailer1";
        user.password = "retail123";
        MyApp.USERPreferences.setToken(app, new ApiRestClient().getWebService("http://127.0.0.1:" + port + "/api/app/")
                .login(user).execute().body().data.token);
        dao = DatabaseHelper.getInstance(app).getAppDocumentDao();
        // Removes every row left in the document table, so counts and list positions below start
        // from zero.
        dao.executeRaw("delete from document");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Documents with the same id share one list row; a null id makes a row of its own. The txnId
     * comes from the temporary file name, so each call gets a distinct one.
     */
    private AppDocument addDocument(String id, int status) throws Exception {
        AppDocument doc = new AppDocument();
        doc.setId(id);
        doc.setName("Order " + id);
        doc.setStrokeType("pen");
        File strokes = folder.newFile();
        // A minimal strokes document with no pages; the upload test compares these exact bytes
        // with what the server stored.
        Files.write(strokes.toPath(), "{\"device_id\":\"pen1\",\"pages\":[]}".getBytes());
        doc.setStrokePath(strokes.getPath());
        doc.setDatetime(new Date());
        doc.setStatus(status);
        doc.setTxnId("TXN-" + strokes.getName());
        doc.setUserCode("RTL0001");
        // create fills in the autoId that later lookups and the resend extra use.
        dao.create(doc);
        return doc;
    }

    private RecyclerView documentsList() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // After the idle, the RecyclerView on page 1 has laid out its rows.
        return main.findViewById(R.id.listViewNotification);
    }

    private static View row(RecyclerView list, int position) {
        // Returns null for a row that is not laid out, so a wrong position fails with a
        // NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Long-presses a row and picks the context menu item (1 Delete, 2 Resend). */
    private static void longPress(RecyclerView list, int position, int item) {
        // The row's own context-menu listener fills this builder; performIdentifierAction then
        // fires the item whose id is item.
        ContextMenuBuilder menu = new ContextMenuBuilder(list.getContext());
        row(list, position).createContextMenu(menu);
        menu.performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the service on the intent until it stops itself, and delivers its broadcasts. */
    private void upload(Intent intent) throws Exception {
        // Starts the service with flags 0 and start id 1.
        DownloadRequestService service = Robolectric.buildService(DownloadRequestService.class, intent).create().startCommand(0, 1).get();
        // waitFor gives up silently after about ten seconds; the assertions that follow then
        // report the failure.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void listGroupsDocumentsWithCountDateAndStatusAndReloadsOnBroadcast() throws Exception {
        RecyclerView list = documentsList();
        View emptyView = ((View) list.getParent()).findViewById(R.id.emptyView);
        // With no documents, the empty view is shown.
        assertEquals(View.VISIBLE, emptyView.getVisibility());
        addDocument("A", 2);
        addDocument("A", 2);
        addDocument(null, 1);
        // This broadcast with type 0 makes the list reload from the database; the idle below
        // delivers it.
        app.sendBroadcast(new Intent("com.traatagroup.livepen.download").putExtra("type", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, emptyView.getVisibility());
        assertEquals(2, list.getAdapter().getItemCount());
        // The null-id document with status 1 forms a one-document row that shows a progress bar.
        assertEquals("1 Document", text(row(list, 0), R.id.textViewStatus));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.ProgressBar).getVisibility());
        // The two "A" documents with status 2 form one row, counted "2 Document", with a thumbnail
        // and no progress bar.
        assertEquals("2 Document", text(row(list, 1), R.id.textViewStatus));
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.thumbnail).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.ProgressBar).getVisibility());
        assertTrue(text(row(list, 1), R.id.textViewDate).startsWith(new SimpleDateFormat("dd MMM yy, ").format(new Date())));
    }

    @Test
    public void deleteRemovesTheGroupAndResendUploadsThatDocument() throws Exception {
        addDocument("A", 3);
        addDocument("A", 3);
        AppDocument resent = addDocument("B", 0);
        AppDocument other = addDocument(null, 0);
        RecyclerView list = documentsList();
        // Deleting row 2 removes both "A" documents, the group shown there, leaving "B" and the
        // null-id document: two records and two rows.
        longPress(list, 2, 1);
        assertEquals(2, dao.countOf());
        assertEquals(2, list.getAdapter().getItemCount());
        // Item 2 (Resend) on row 1, the "B" document.
        longPress(list, 1, 2);
        Intent intent;
        // Drains started services until the upload service appears; if it never started,
        // getNextStartedService returns null and this throws.
        do { // MainActivity's pen session starts the SDK service first
            intent = shadowOf(app).getNextStartedService();
        } while (!DownloadRequestService.class.getName().equals(intent.getComponent().getClassName()));
        // The resend names one document by its autoId in the DOCUMENTData extra.
        assertEquals(resent.getAutoId(), intent.getIntExtra("DOCUMENTData", -1));
        upload(intent);
        assertEquals(2, dao.queryForId(resent.getAutoId()).getStatus());
        // Only the resent document is uploaded; the other pending one keeps status 0.
        assertEquals(0, dao.queryForId(other.getAutoId()).getStatus());
    }

    @Test
    public void uploadSendsEachPendingDocumentAndTheListShowsIt() throws Exception {
        AppDocument doc = addDocument("A", 0);
        addDocument("B", 3);
        RecyclerView list = documentsList();
        // Without a DOCUMENTData extra the service sends every pending document: the status 0 "A"
        // and the status 3 "B" both end at status 2.
        upload(new Intent(app, DownloadRequestService.class));
        assertEquals(2, dao.queryForEq(AppDocument.STATUS, 2).size());
        // The server writes one folder per accepted order.
        assertEquals(2, orders.list().length);
        // Delivers the service's broadcasts so the list reloads with the new statuses.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.thumbnail).getVisibility());
        assertEquals("Order Uploaded Successfully", text(row(list, 1), R.id.textViewTitle));

        File strokes = new File(doc.getStrokePath());
        File kept = null;
        // Each strokes file name is unique, so only the order folder holding that document's copy
        // matches.
        for (File order : orders.listFiles()) if (new File(order, strokes.getName()).exists()) kept = order;
        assertNotNull(kept);
        assertEquals(new String(Files.readAllBytes(strokes.toPath())), new String(Files.readAllBytes(new File(kept, strokes.getName()).toPath())));
        Properties fields = new Properties();
        try (FileInputStream in = new FileInputStream(new File(kept, "order.properties"))) { fields.load(in); }
        assertEquals("RTL0001", fields.getProperty("retailerCode"));
        assertEquals(doc.getTxnId(), fields.getProperty("txnId"));
        assertEquals(MyApp.AppPreferences.getAppInstanceCode(app), fields.getProperty("appInstanceCode"));
        // Only the second-level prefix is compared, so any suffix the upload adds after the
        // seconds is ignored.
        assertTrue(fields.getProperty("timestamp").startsWith(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(doc.getDatetime())));
    }

    @Test
    public void uploadRefusedForAnUnknownTokenLeavesStatus3() throws Exception {
        AppDocument doc = addDocument("A", 0);
        // The server does not know this token and refuses the upload: status becomes 3 and no
        // order folder is written.
        MyApp.USERPreferences.setToken(app, "stale-token");
        upload(new Intent(app, DownloadRequestService.class));
        assertEquals(3, dao.queryForId(doc.getAutoId()).getStatus());
        assertEquals(0, orders.list().length);
    }
}
