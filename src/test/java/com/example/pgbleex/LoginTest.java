package com.example.pgbleex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.EditText;

import com.example.pgbleex.activity.LoginScreenActivity;
import com.example.pgbleex.activity.MainActivity;
import com.example.pgbleex.stubs.AppWebServer;
import com.example.pgbleex.util.MyApp;
import com.example.pgbleex.webapi.ApiRestClient;
import com.example.pgbleex.webapi.VersionRequestBean;
import com.example.pgbleex.webapi.VersionResponseBean;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.function.BooleanSupplier;

/** A2 (login against the server stand-in) and A9 (version check on the same server). */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Application app;
    private AppWebServer server;
    private LoginScreenActivity login;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The folder given for orders is unused by these tests but must exist; the temporary root
        // serves.
        server = new AppWebServer(new File("stubs/users.properties"), new File("stubs/versions.properties"), folder.getRoot());
        System.setProperty("MYAPPURL", "http://127.0.0.1:" + server.start(0) + "/api/app/");
        login = Robolectric.buildActivity(LoginScreenActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // The refusal test stops the server itself and sets the field to null, so it is not
        // stopped twice.
        if (server != null) server.stop();
    }

    /** Idles the main looper (where the answers of the network thread arrive) until done holds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds of 25 ms, about ten seconds; on timeout it just returns, and the
        // caller's assertion reports the failure.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String logIn(String user, String password) throws InterruptedException {
        ((EditText) login.findViewById(R.id.input_username)).setText(user);
        ((EditText) login.findViewById(R.id.input_password)).setText(password);
        // Clears earlier toasts so waitFor reacts only to this attempt's message.
        ShadowToast.reset();
        shadowOf(Looper.getMainLooper()).idle(); // ButterKnife takes one click per frame
        login.findViewById(R.id.btn_login).performClick();
        // Refusals end with a toast; success ends with the activity finishing.
        waitFor(() -> ShadowToast.getLatestToast() != null || login.isFinishing());
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void loginSavesTokenAndUserCodeAndOpensMainScreen() throws Exception {
        logIn("retailer1", "retail123");
        assertTrue(login.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("RTL0001", MyApp.USERPreferences.getUserCode(app));
        assertNotNull(MyApp.USERPreferences.getToken(app));
    }

    @Test
    public void emptyFieldsRefusalAndUnreachableServerShowTheirMessages() throws Exception {
        // Checked in this order: empty user name, empty password, then a wrong password refused by
        // the server.
        assertEquals(app.getString(R.string.er_username), logIn("", "retail123"));
        assertEquals(app.getString(R.string.er_password), logIn("retailer1", ""));
        assertEquals("Invalid user name or password", logIn("retailer1", "wrong"));
        // None of the failed attempts stored a token.
        assertNull(MyApp.USERPreferences.getToken(app));
        server.stop();
        server = null;
        // With the server stopped, the connection is refused and the shown message starts with
        // "Failed to connect".
        assertTrue(logIn("retailer1", "retail123").startsWith("Failed to connect"));
    }

    @Test
    public void checkVersionAnswersFromTheLoginServer() throws Exception {
        VersionRequestBean request = new VersionRequestBean();
        request.packageName = app.getPackageName();
        request.versionCode = 5;
        VersionResponseBean version = new ApiRestClient().getWebService(System.getProperty("MYAPPURL"))
                .checkVersion(request).execute().body();
        // The status code is compared as the string "200", not as a number.
        assertEquals("200", version.statusCode);
        assertEquals(6, version.data.versionCode);
        assertEquals(1, version.data.forceUpdate);
    }
}
