/*
 * Screen built from the incompatible-device layout. It has a button that opens a device-list web
 * page and a field showing the installed app version. Back is handled across key down and key up:
 * a first, non-repeated press is tracked, and its release sends the whole task to the back instead
 * of finishing this activity.
 */
package com.belravan.android.sdk.app;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belravan.android.sdk.service.R;

/******************************************************************************************
 *
 *   ACTIVITY CLASS USED TO SHOW OS_VERSION_UNSUPPORTED_OR_NO_BLUETOOTH STATE
 *
 */

public class IncompatibleDeviceActivity extends PenBaseActivity {


    long exitTimestamp = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incompatible_device);
        ((Button) findViewById(R.id.devices)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // If no app can open the link, the failure is caught and only logged, so the
                    // button then does nothing visible.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/android_devices")));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // Set the version number field
        TextView tvVersion = (TextView) findViewById(R.id.version_number);
        try {
            PackageManager packageManager = getPackageManager();
            if (null != packageManager) {
                PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
                if (null != packageInfo) {
                    // For example, versionName 2.1 with versionCode 34 shows as "2.1 (34)".
                    tvVersion.setText(packageInfo.versionName + " (" + packageInfo.versionCode + ")");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            // Tracking starts only on the first press and not on auto-repeats. Without it,
            // isTracking would be false in onKeyUp and Back would fall through to the default
            // handling.
            event.startTracking();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean retVal = true;
        // An untracked or cancelled Back, and every other key, goes to the superclass instead.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.isTracking() && !event.isCanceled()) {
            moveTaskToBack(true); // hide the app
        } else {
            retVal = super.onKeyUp(keyCode, event);
        }
        return retVal;
    }
}
