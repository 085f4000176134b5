/*
 * Application subclass that sets up process-wide state once per launch. On attach it installs
 * MultiDex and keeps the base context in a static field. onCreate then starts Crashlytics, makes
 * sure a device UUID is stored, saves the app version and screen size through MyApp preferences,
 * and replaces the default HTTPS hostname verifier. Other code reaches the context through
 * getAppContext, which returns null until attachBaseContext has run.
 */
package com.example.pgbleex.application;

import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.support.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.example.pgbleex.util.MyApp;
import com.example.pgbleex.webapi.util.DeviceDetails;

import io.fabric.sdk.android.Fabric;

import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class GlobalState extends Application {

	private static Context appContext;

	public static Context getAppContext() {
		return appContext;
	}

    /**
     * Wraps the platform's default verifier. Hostnames containing "irx" or "crashlytics" are
     * checked by it as usual, and any other hostname fails verification. If installing the wrapper
     * throws, the exception is printed and the previous default stays in place.
     */
    private void setDefaultHostnameVerifier() {
        try {
            //accepting certificates for irx and crashlytics hosts only
            final HostnameVerifier platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    if (hostname.contains("irx") || hostname.contains("crashlytics")) {
                        return platformVerifier.verify(hostname, session);
                    } else {
                        return false;
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(this);
		// Set here because attachBaseContext runs before onCreate, and the getAppContext calls in
		// onCreate rely on it.
		appContext = base;
	}

    @Override
    public void onCreate() {
        super.onCreate();

        //Crashlytics
        Fabric.with(this, new Crashlytics());

        String uuid = MyApp.AppPreferences.getDeviceUuid(getAppContext());
        // A new UUID is generated only when none is stored, so the stored value is reused on later
        // launches.
        if(uuid== null || uuid.isEmpty()){
            uuid = UUID.randomUUID().toString();
            MyApp.AppPreferences.setDeviceUuid(getAppContext(), uuid);
        }


        //save device data
        DeviceDetails deviceDetails = new DeviceDetails();
        deviceDetails.av    = MyApp.getAppVersion(getApplicationContext());
        deviceDetails.avc   = MyApp.getAppVersionCode(getApplicationContext());
        deviceDetails.packagename = MyApp.getPackageName(getApplicationContext());
        Point size = MyApp.getScreenSize(getApplicationContext());
        // Sizes are stored as strings, height from y and width from x: a Point(1080, 1920) gives
        // sh "1920" and sw "1080".
        deviceDetails.sh    = ""+ size.y;
        deviceDetails.sw   = ""+ size.x ;


        MyApp.Preferences.saveDeviceDetails(getApplicationContext(), deviceDetails);


        //accepting certificates for irx and crashlytics hosts
        setDefaultHostnameVerifier();

    }
}
