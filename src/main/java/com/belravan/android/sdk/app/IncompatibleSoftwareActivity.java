/*
 * Screen built from the incompatible-software layout. Its button opens a device-list web page, and
 * it shows the installed version as name and code. Releasing a tracked Back press moves the task
 * to the background rather than closing the screen.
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

@SuppressWarnings("ALL")
public class IncompatibleSoftwareActivity extends PenBaseActivity {

    long exitTimestamp = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_incompatible_software);

        ((Button) findViewById(R.id.systems)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                try {
                    // Any exception from building or starting this intent is swallowed after
                    // logging.
                    Intent webintent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/android_devices"));
                    startActivity(webintent);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        // Set the version number field
        TextView tvVersion = (TextView) findViewById(R.id.version_number);
        try {
            PackageManager pm = getPackageManager();
            if(null != pm) {
                PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
                if(null != pi) {
                    // A null versionName prints as "null", for example "null (7)".
                    tvVersion.setText(pi.versionName + " (" + pi.versionCode + ")");
                }
            }
        } catch(Exception ex) {
            // On failure, the version field is left as the layout set it.
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Repeated key events from holding Back down are not tracked. Only the initial press is.
        if((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            event.startTracking();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean retVal = true;
        // Returning true here consumes the release, so the default Back action that finishes the
        // activity never runs.
        if((keyCode == KeyEvent.KEYCODE_BACK) && event.isTracking() && !event.isCanceled()) {
            moveTaskToBack(true);
        } else {
            retVal = super.onKeyUp(keyCode, event);
        }
        return retVal;
    }
}
