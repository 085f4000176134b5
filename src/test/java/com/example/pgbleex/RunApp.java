/*
 * Drives the app end to end under Robolectric, from the splash screen through login, linking the
 * pen, writing an order and uploading it, and prints what each screen and any showing dialog
 * display after every step. One StandInPen, installed in PenHost first, is the pen that is
 * advertised, connected, written on and paged throughout, so its refusesLicence flag and its
 * strokes carry from step to step. Each screen is built by next() from the intent the screen
 * before it started, so the steps only work in this order.
 */
package com.example.pgbleex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belravan.android.sdk.standin.PenHost;
import com.belravan.android.sdk.standin.StandInPen;
import com.example.pgbleex.activity.SplashScreenActivity;
import com.example.pgbleex.service.DownloadRequestService;
import com.example.pgbleex.stubs.AppWebServer;
import com.example.pgbleex.util.MyApp;
import com.tratagroup.irxretailerdemo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Starts the app in Robolectric from SplashScreenActivity, as a new user on a phone with
 * Bluetooth on who grants the permissions, logs in against the web server stand-in (AppWebServer),
 * links the stand-in pen from the pen screens, writes an order with it and uploads it, and prints
 * what each screen shows.
 * Not part of the test suite: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    private static final int CONTINUE = com.belravan.android.sdk.service.R.id.continue_button;

    @Test
    public void run() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MyApp.PERMISSIONS);
        StandInPen pen = new StandInPen("00:11:22:33:44:55", "Stand-in pen", 0x123456789AL);
        PenHost.install(pen);
        PenHost.bindSdkService();
        Activity screen = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        show(screen);
        // Waits in real time for the splash screen to start its next activity; if it has started
        // none, next() fails on the null intent.
        Thread.sleep(2500);
        screen = next(screen).get();
        show(screen);

        // Logs in as a user of the web server stand-in's users file.
        AppWebServer server = new AppWebServer(new File("stubs/users.properties"), new File("stubs/versions.properties"), new File("target/orders"));
        // The port that start(0) returns forms the base URL, and both service URLs are set as
        // system properties before the login button is clicked.
        String url = "http://127.0.0.1:" + server.start(0) + "/api/";
        System.setProperty("MYAPPURL", url + "app/");
        System.setProperty("ORDERURL", url + "OrderService.svc/");
        Properties users = new Properties();
        try (FileInputStream in = new FileInputStream("stubs/users.properties")) { users.load(in); }
        // Properties is a Hashtable, so this first name follows hash order, not the file's order.
        // The password typed next is the part of that user's value before its first comma:
        // "pw,other" gives "pw", and a value with no comma is used whole.
        String user = users.stringPropertyNames().iterator().next();
        ((EditText) screen.findViewById(R.id.input_username)).setText(user);
        ((EditText) screen.findViewById(R.id.input_password)).setText(users.getProperty(user).split(",")[0]);
        System.out.println("-- log in as " + user);
        screen.findViewById(R.id.btn_login).performClick();
        LoginTest.waitFor(screen::isFinishing);
        Activity main = next(screen).get();
        show(main);
        System.out.println("-- pen session: " + ShadowLog.getLogsForTag("MainActivity").get(0).msg);

        System.out.println("-- to the documents page, whose menu holds the pen items");
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(1);
        System.out.println("-- menu: " + main.getString(R.string.action_pen_list));
        // Page 1 of the pager is the documents page, whose options menu holds the pen list item;
        // the click starts the pen screens, which next() then builds.
        shadowOf(main).clickMenuItem(R.id.action_pen_list);
        ActivityController<? extends Activity> penScreens = next(main);
        screen = penScreens.get();
        show(screen);
        System.out.println("-- Continue (scan)");
        screen.findViewById(CONTINUE).performClick();
        // refusesLicence is still true here, so the pen answers the LICENSE write with a refusal,
        // and the next line reports whether the link survived it.
        connect(screen, pen);
        System.out.println("-- the pen refused the LICENSE handshake: link " + (PenHost.session().isBleActive() ? "open" : "dropped"));

        // The later pen jobs start from the state a passed handshake leaves.
        pen.refusesLicence = false;
        System.out.println("-- Continue");
        screen.findViewById(CONTINUE).performClick();
        show(screen);
        System.out.println("-- Continue (scan again)");
        screen.findViewById(CONTINUE).performClick();
        connect(screen, pen);
        // With refusesLicence false, the pen leaves the LICENSE write of this second connect
        // unanswered, and PenHost.behindHandshake is called with the app's package before the
        // later pen jobs.
        PenHost.behindHandshake(main.getPackageName());
        System.out.println("-- past the handshake: link " + (PenHost.session().isBleActive() ? "open" : "dropped") + "; back to the main screen");
        screen.onBackPressed();
        // Robolectric does not advance an activity's lifecycle after onBackPressed, so the pen
        // screens' controller is driven through pause, stop and destroy by hand.
        penScreens.pause().stop().destroy();

        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(0);
        System.out.println("-- on the dashboard, write an order on the pen, then turn the page");
        // The strokes go on the first page of the pen's first notebook; write() sends a page
        // address first when the page changes, then the stroke record, whose points lie 10 ms
        // apart.
        long page = pen.notebooks.get(0).firstPage;
        pen.write(page, 100, 100, 200, 150, 300, 120);
        pen.write(page, 50, 400, 60, 420);
        // The pen posts its notifications to the main looper, so the app gets the strokes only
        // when that looper runs, and the dashboard image is read only after that.
        PenHost.idle();
        Drawable drawn = ((ImageView) main.findViewById(R.id.imageView)).getDrawable();
        System.out.println("-- dashboard image: " + (drawn == null ? "none" : "a page, " + drawn.getIntrinsicWidth() + "x" + drawn.getIntrinsicHeight()));
        // Moving to the next page is the page change that, as PenDataTest checks, saves the
        // written page as a document and starts DownloadRequestService.
        pen.onPage(page + 1);
        PenHost.idle();
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(1);
        show(main);
        System.out.println("-- upload");
        Intent upload;
        // Started services come back in the order they were started; others, such as the SDK
        // service, are skipped until DownloadRequestService, and if none is left the null intent
        // ends in a NullPointerException.
        do upload = shadowOf(main).getNextStartedService();
        while (!upload.getComponent().getClassName().equals(DownloadRequestService.class.getName()));
        // Robolectric runs no started service by itself, so the upload intent is replayed into a
        // built service, and the run waits until that service stops itself.
        DownloadRequestService service = Robolectric.buildService(DownloadRequestService.class, upload).create().startCommand(0, 1).get();
        LoginTest.waitFor(() -> shadowOf(service).isStoppedBySelf());
        show(main);
        server.stop();
    }

    /** The pen comes into range of the pen screens' scan; the user picks it from the dialog. */
    private static void connect(Activity screen, StandInPen pen) throws Exception {
        PenHost.advertise(pen);
        LoginTest.waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
        show(screen);
        System.out.println("-- Continue (connect)");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Each write to the pen is acknowledged by a post to the main looper, and handling one can
        // post more work, so the looper is idled four times to let that chain move on.
        for (int i = 0; i < 4; i++) PenHost.idle();
        show(screen);
    }

    /**
     * Builds and sets up (create, start, resume, visible) the activity that the given one last
     * started, its class found by resolving the intent through the package manager; it throws if
     * nothing was started, since the intent is then null.
     */
    static ActivityController<? extends Activity> next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            return Robolectric.buildActivity(Class.forName(intent.resolveActivity(from.getPackageManager()).getClassName())
                    .asSubclass(Activity.class), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static void show(Activity activity) {
        shadowOf(activity.getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.add("dialog:");
            collect(dialog.getWindow().getDecorView(), texts);
        }
        String fragments = "";
        if (activity instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                // isVisible holds for pager pages kept beside the current one; the user-visible
                // hint narrows the list to the page in view, where the adapter sets it.
                if (f.isVisible() && f.getUserVisibleHint()) fragments += " " + f.getClass().getSimpleName();
            }
        }
        System.out.println("== " + activity.getClass().getSimpleName() + fragments + (activity.isFinishing() ? " (finishing)" : ""));
        for (String text : texts) System.out.println("   " + text);
    }

    private static void collect(View view, List<String> texts) {
        // isShown is false when the view or any of its ancestors is not visible, so a hidden
        // subtree is skipped whole.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // An empty field shows its hint in brackets, so an empty EditText with the hint
            // "Password" gives "[Password]"; with no hint it adds nothing.
            String text = textView.getText().length() > 0 ? textView.getText().toString()
                    : textView.getHint() != null ? "[" + textView.getHint() + "]" : "";
            if (!text.isEmpty()) texts.add(text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }
}
