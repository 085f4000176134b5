/*
 * Checks how SDKService shares the pen session between the app and other clients. setUp binds the
 * service through PenHost, takes an SdkApi from its binder and builds MainActivity, whose session
 * starts against that same service. The tests then call the api under other package names and
 * read, through Results, the callbacks each client gets.
 */
package com.example.pgbleex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.belravan.android.sdk.service.SDKService;
import com.belravan.android.sdk.standin.PenHost;
import com.belravan.android.sdkservice.SdkApi;
import com.belravan.android.sdkservice.SupportFeaturesError;
import com.belravan.android.sdkservice.devicesession.LSDeviceSession;
import com.belravan.android.sdkservice.devicesession.LSDeviceSessionState;
import com.belravan.android.sdkservice.devicesession.LSSessionConnectionResultListener;
import com.belravan.android.sdkservice.devicesession.device.LSDeviceConnection;
import com.belravan.companion.helpers.LSDeviceSessionCallbackHandler;
import com.belravan.companion.helpers.LSSessionConnectionDataListenerHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** S1: the app's pen session through the SDK service. */
@RunWith(RobolectricTestRunner.class)
public class PenSessionTest {

    private Application app;
    private SDKService service;
    private SdkApi api;
    private MainActivity main;

    /** Records what the service reports to a client. */
    static class Results extends LSSessionConnectionResultListener.Stub {
        /**
         * Only the paused, resumed, started and stopped reports are kept, in call order, as "event
         * ok" strings such as "started true".
         */
        final List<String> got = new ArrayList<>();
        public void onSessionConnectionResult(boolean ok, LSDeviceConnection c, String s) { }
        public void onSessionInitialized(boolean ok, LSDeviceSession s, String m) { }
        public void onSessionPaused(boolean ok, LSDeviceSession s, String m) { got.add("paused " + ok); }
        public void onSessionResumed(boolean ok, LSDeviceSession s, String m) { got.add("resumed " + ok); }
        public void onSessionStarted(boolean ok, LSDeviceSession s, String m) { got.add("started " + ok); }
        public void onSessionStopped(boolean ok, LSDeviceSession s, String m) { got.add("stopped " + ok); }
    }

    /** The app's MainActivity binds the service as LSDeviceSession does; the host hands it the service's binder. */
    @Before
    public void startAppSession() {
        app = RuntimeEnvironment.getApplication();
        // The service is bound before MainActivity is built, and the looper is idled after setup,
        // so the activity's session has reached the service before any test checks it.
        service = PenHost.bindSdkService();
        // The intent carries the app's package as appId; the tests then pass other package names
        // to this api to act as other clients.
        api = SdkApi.Stub.asInterface(service.onBind(new Intent().putExtra("appId", app.getPackageName())));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void appSessionReachesTheServiceAndReportsStarted() {
        assertTrue(main.deviceSession.isStarted());
        assertNotNull(service.getClient(app.getPackageName()).getResultListener());
    }

    @Test
    public void secondAppTakesTheSessionAndStopRemovesIt() throws Exception {
        Results other = new Results();
        // A package other than the app's asks, with its own Results, for the session the app
        // holds.
        api.startSession("com.other.app", new byte[] {2}, new LSDeviceSessionCallbackHandler(main),
                new LSSessionConnectionDataListenerHandler(main), other);
        // No pen to reconnect, so the switched session starts but does not resume.
        assertEquals("[started true, resumed false]", other.got.toString());
        api.stopSession("com.other.app");
        // stopSession adds a third entry, "stopped true", removes that package's client and leaves
        // the app's client in place.
        assertEquals("stopped true", other.got.get(2));
        assertNull(service.getClient("com.other.app"));
        assertNotNull(service.getClient(app.getPackageName()));
    }

    @Test
    public void penScreensJoinTheAppSessionWithoutPausingIt() throws Exception {
        Results screens = new Results();
        // The companion package joins instead: its session resumes and the app's session stays
        // active, where the other app's resume failed.
        api.startSession("com.belravan.companion", new byte[] {2}, new LSDeviceSessionCallbackHandler(main),
                new LSSessionConnectionDataListenerHandler(main), screens);
        assertEquals("[started true, resumed true]", screens.got.toString());
        assertEquals(LSDeviceSessionState.LSSessionState_Active, main.deviceSession.getState());
    }

    @Test
    public void featureSupportNeedsLocationPermission() throws Exception {
        int[] levels = {3, 4, 5};
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With fine location denied, the same levels get -23 instead of
        // SupportFeaturesError.SUPPORTED; granting the permission back is the only change before
        // the second call.
        assertEquals(-23, api.canSupportFeatures(app.getPackageName(), levels));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(SupportFeaturesError.SUPPORTED, api.canSupportFeatures(app.getPackageName(), levels));
    }
}
