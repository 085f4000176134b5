package com.example.pgbleex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.example.pgbleex.activity.SplashScreenActivity;
import com.example.pgbleex.stubs.AppWebServer;
import com.example.pgbleex.util.MyApp;
import com.tratagroup.irxretailerdemo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Starts the app in Robolectric from SplashScreenActivity, as a new user on a phone with
 * Bluetooth on who grants the permissions, logs in against the web server stand-in (AppWebServer)
 * and prints what each screen shows.
 * Not part of the test suite: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MyApp.PERMISSIONS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Activity screen = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        show(screen);
        Thread.sleep(2500);
        screen = next(screen);
        show(screen);

        // Logs in as a user of the web server stand-in's users file.
        AppWebServer server = new AppWebServer(new File("stubs/users.properties"), new File("stubs/versions.properties"), new File("target/orders"));
        String url = "http://127.0.0.1:" + server.start(0) + "/api/";
        System.setProperty("MYAPPURL", url + "app/");
        System.setProperty("ORDERURL", url + "OrderService.svc/");
        Properties users = new Properties();
        try (FileInputStream in = new FileInputStream("stubs/users.properties")) { users.load(in); }
        String user = users.stringPropertyNames().iterator().next();
        ((EditText) screen.findViewById(R.id.input_username)).setText(user);
        ((EditText) screen.findViewById(R.id.input_password)).setText(users.getProperty(user).split(",")[0]);
        System.out.println("-- log in as " + user);
        screen.findViewById(R.id.btn_login).performClick();
        LoginTest.waitFor(screen::isFinishing);
        screen = next(screen);
        show(screen);
        System.out.println("-- documents page");
        ((ViewPager) screen.findViewById(R.id.viewPager)).setCurrentItem(1);
        show(screen);
        server.stop();
    }

    static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            return Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static void show(Activity activity) {
        shadowOf(activity.getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
        for (String text : texts) System.out.println("   " + text);
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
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
