/*
 * Acts as the startup gate: it shows the app name and version, then requires working Bluetooth and
 * the runtime permissions before routing onward. Control passes from checkBluetooth through the
 * enable request (code 102, handled in onActivityResult) to checkPermissions. That step goes
 * through the permission request (code 101, handled in onRequestPermissionsResult) to
 * scheduleNavigation. After a two-second pause, proceedToNextScreen opens MainActivity if a token
 * is stored, and the login screen otherwise. Each refusal shows a toast and finishes. The
 * backPressed flag is written on the UI thread and read by the pause thread.
 */
package com.example.pgbleex.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.example.pgbleex.util.MyApp;
import com.tratagroup.irxretailerdemo.R;

public class SplashScreenActivity extends AppCompatActivity {


    private boolean backPressed = false;
    private TextView appCodeText;
    /**
     * The pause runs on its own thread so the UI thread is not blocked. The finally block
     * navigates even when the sleep is interrupted.
     */
    public void scheduleNavigation() {

        Thread splashThread = new Thread() {
            @Override
            public void run() {
                try {
                    // Splash screen pause time
                    sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    // Set by onBackPressed, this stops navigation when the user left during the
                    // pause.
                    if(!backPressed) {
                        proceedToNextScreen();
                    }
                }
            }
        };
        splashThread.start();

    }

    /**
     * Returns true below API 23, where permissions are granted at install, and also when context
     * or permissions is null. Otherwise it returns false at the first permission not granted.
     */
    public boolean hasPermissions(Context context, String... permissions) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    public void proceedToNextScreen() {
        String token= MyApp.USERPreferences.getToken(SplashScreenActivity.this);
        // A null or empty token counts as signed out and leads to the login screen.
        if (token != null && !token.isEmpty()) {
            startActivity(new Intent(SplashScreenActivity.this, MainActivity.class));

        } else {
            startActivity(new Intent(SplashScreenActivity.this, LoginScreenActivity.class));
        }
        finish();
    }
    public void checkPermissions() {
        if (!hasPermissions(this, MyApp.PERMISSIONS)) {
            // Request code 101 is matched by onRequestPermissionsResult.
            ActivityCompat.requestPermissions(SplashScreenActivity.this, MyApp.PERMISSIONS, 101);
        } else {
            scheduleNavigation();
        }
    }
    public void checkBluetooth(){
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null adapter means the device has no Bluetooth hardware.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth Not Supported", Toast.LENGTH_LONG).show();
            finish();
        } else {
            if (bluetoothAdapter.isEnabled()) {
                checkPermissions();
            } else {
                Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Request code 102 is matched by onActivityResult.
                startActivityForResult(enableBluetoothIntent, 102);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result codes other than OK and CANCELED neither continue nor finish.
        if (requestCode == 102) {
            if (resultCode == Activity.RESULT_OK) {
                checkPermissions();
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(SplashScreenActivity.this, "Bluetooth Permission Denied", Toast.LENGTH_LONG).show();
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        backPressed = true;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fullscreen flag is set before the layout is inflated.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);



        setContentView(R.layout.splash_screen);
        getSupportActionBar().hide();
        appCodeText = findViewById(R.id.appcode);
        String versionName = MyApp.getVersionName(getApplicationContext());
        appCodeText.setText(getString(com.belravan.companion.R.string.app_name) + " " + versionName);
        checkBluetooth();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 101: {
                boolean permissionGranted = true;
                // A single denied permission is enough to block navigation.
                for (int result : grantResults) {
                    if (result == PackageManager.PERMISSION_DENIED)
                        permissionGranted = false;
                }
                if (permissionGranted) {
                    scheduleNavigation();
                } else {
                    Toast.makeText(SplashScreenActivity.this, "Permission Denied", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
