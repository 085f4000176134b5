/*
 * Decides whether this device can run the pen features. It returns 0 when it can, 1 when the OS is
 * too old or the native code fails, and 2 when Bluetooth LE is missing. checkCompatibility runs
 * these checks in that order and stops at the first failure. It skips them all when the
 * paired-device store already lists a device. The OS check needs both API level KitKat or higher
 * and a release string of at least 4.4.2.
 */
package com.belravan.android.sdk.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.belravan.android.sdk.dispatch.PairedDeviceStore;
import com.belravan.lspdf.LSStrokeEncoder;

import java.util.Set;
import java.util.StringTokenizer;

public class OsCompatibilityChecker {

    private static final String TAG = OsCompatibilityChecker.class.getSimpleName();
    private Context context = null;

    public OsCompatibilityChecker(Context context) {
        this.context = context;
    }

    /**
     * Compares the dot-separated fields in turn against 4, 4 and 2. A higher field accepts, a
     * lower one rejects, and an equal one moves on to the next field. "5.0" passes on 5, "4.3"
     * fails on 3, "4.4" fails for lacking a third field, and "" also fails. A non-numeric field is
     * only logged, so "4.4.x" or "N" passes.
     */
    private boolean isOsVersionSupported(String osVer) {
        boolean passed = true;
        try {
            StringTokenizer tokenizer = new StringTokenizer(osVer, ".");
            if (tokenizer.hasMoreTokens()) {
                int tok = Integer.parseInt(tokenizer.nextToken());
                if (tok > 4) {
                    // Android 5.x or later
                    return passed;
                } else if (tok < 4) {
                    // Android 3.x or earlier
                    return false;
                }
            }
            if (tokenizer.hasMoreTokens()) {
                int tok = Integer.parseInt(tokenizer.nextToken());
                if (tok > 4) {
                    // Android 4.5 or later
                    return passed;
                } else if (tok < 4) {
                    // Android 4.3 or earlier
                    return false;
                }
            }
            // anything earlier than 4.4.2 (or without a patch number) is not supported
            if (!tokenizer.hasMoreTokens() || Integer.parseInt(tokenizer.nextToken()) < 2) {
                passed = false;
            }
        } catch (NumberFormatException e) {
            Log.i(TAG, "aboveMinimumOSVersion() - non-numeric os version - " + osVer);
        }
        return passed;
    }

    // test for UnsatisfiedLinkError from LSStrokeEncoder when trying to perform NDK test encode
    private boolean isNdkSupported() {
        boolean isSupported = true;
        try {
            long[] x = {3L, 4L, 5L};
            int[] y = {1, 2, 3};
            int[] pen = {2, 3, 4};
            // The arguments are just a small sample stroke. Any LinkageError, including
            // UnsatisfiedLinkError from a missing native library, marks support as absent.
            LSStrokeEncoder.encodeStroke(x, y, pen, 12345678L);
        } catch (LinkageError e) {
            isSupported = false;
        }
        return isSupported;
    }

    // if OS version is 4.4.2 or up, BLE support is required
    public int checkCompatibility() {

        // don't check OS versions of already paired devices...
        Set<String> pairedDevices = PairedDeviceStore.getInstance().getDevices(context);
        // A null or empty device set falls through to the full checks.
        if (pairedDevices != null && pairedDevices.size() != 0) {
            return 0;
        } else {
            int intVer = Build.VERSION.SDK_INT;
            String strVer = Build.VERSION.RELEASE;
            // Either condition alone fails the check. For example, API 19 with release "4.4"
            // returns 1 because the patch field is missing.
            if ((intVer < Build.VERSION_CODES.KITKAT) || !isOsVersionSupported(strVer)) {
                Log.w(TAG, "check() - INCORRECT OS apiVer= " + intVer + ", osVer=" + strVer);
                return 1;
            }
            if (!isNdkSupported()) {
                Log.w(TAG, "check() - BAD/MISSING NDK SUPPORT OS apiVer= " + intVer + ", osVer=" + strVer);
                return 1;
            }
            try {
                if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    Log.w(TAG, "check() - INCORRECT HW - DOES NOT SUPPORT BLE");
                    return 2;
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "check() - PackageManager crash while checking for BLE HW with the following message: " + e.getMessage());
                return 2;
            }
            return 0;
        }
    }
}
