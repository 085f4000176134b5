/*
 * Drives the app's start-up screens under Robolectric: each test builds an activity through its
 * lifecycle, then reads what it started, toasted or shows. setUp grants the app's permissions and
 * turns the shadow Bluetooth adapter on, so the splash takes its normal path; one test turns
 * Bluetooth off or marks it unsupported to reach the other branches. The routing test calls
 * splashNextScreen twice, before and after storing a token, so the second splash sees the token.
 */
package com.example.pgbleex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.example.pgbleex.activity.LoginScreenActivity;
import com.example.pgbleex.activity.MainActivity;
import com.example.pgbleex.activity.SplashScreenActivity;
import com.example.pgbleex.util.MyApp;
import com.tratagroup.irxretailerdemo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

/** A1 (splash routing) and A3 (main screen pages). */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(MyApp.PERMISSIONS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    private Intent splashNextScreen() throws InterruptedException {
        // The version text shown on the splash must end in "1.0.6".
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertTrue(((TextView) splash.findViewById(R.id.appcode)).getText().toString().endsWith("1.0.6"));
        // Real-time wait: the next line requires the splash to have finished within these three
        // seconds.
        Thread.sleep(3000);
        assertTrue(splash.isFinishing());
        // Takes the intent the splash started; if none was started this is null, and the caller's
        // getComponent() throws.
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void splashRoutesToLoginWithoutTokenAndToMainWithOne() throws Exception {
        // The device UUID must already be non-null before any splash is built.
        assertNotNull(MyApp.AppPreferences.getDeviceUuid(app));
        assertEquals(LoginScreenActivity.class.getName(), splashNextScreen().getComponent().getClassName());
        MyApp.USERPreferences.setToken(app, "t0k3n");
        assertEquals(MainActivity.class.getName(), splashNextScreen().getComponent().getClassName());
    }

    @Test
    public void splashAsksToEnableBluetoothAndEndsWithoutIt() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // With the adapter off, the splash's first started activity is the system request to
        // enable Bluetooth.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(splash).getNextStartedActivity().getAction());

        // This flag lives in static shadow state, not on the adapter instance, so it affects the
        // splash built next.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertEquals("Bluetooth Not Supported", ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void mainActivityShowsDashboardAndDocumentsPages() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.viewPager);
        // Two pages: page 0 holds the companion library's imageView, page 1 the documents list.
        assertEquals(2, pager.getAdapter().getCount());
        assertNotNull(main.findViewById(com.belravan.companion.R.id.imageView));
        pager.setCurrentItem(1);
        // Idling lets page 1's view be created before emptyView is looked up.
        shadowOf(main.getMainLooper()).idle();
        assertNotNull(main.findViewById(R.id.emptyView));
    }
}
