package com.belravan.android.sdk.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.time.Duration;

import com.belravan.android.sdk.bleconnectivity.BleRawService;
import com.belravan.android.sdk.bleconnectivity.BleTransport;
import com.belravan.android.sdk.bleconnectivity.PenCommands;
import com.belravan.android.sdk.service.SDKService;
import com.belravan.android.sdk.session.DeviceSession;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Puts the stand-in pen into Robolectric's Bluetooth: a BLE phone with Bluetooth on, the pen as a
 * remote LE device whose GATT connections get the pen's services and go through the pen's link,
 * and BleRawService ready to be bound. advertise() delivers the pen's advertisement to the scan.
 */
public final class PenHost {

    public static BluetoothDevice install(final StandInPen pen) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleRawService.class),
                Robolectric.buildService(BleRawService.class).create().get().onBind(null));
        BluetoothDevice device = adapter.getRemoteDevice(pen.address);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setName(pen.getName());
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            final ShadowBluetoothGatt shadow = shadowOf(gatt);
            for (BluetoothGattService service : pen.services()) {
                shadow.addDiscoverableService(service);
            }
            shadow.setGattCallback(pen.link(gatt, shadow.getGattCallback()));
            new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(pen.address));
        });
        return device;
    }

    /** Starts the SDK service; each bind of it (LSDeviceSession, PenSessionManager) gets its binder. */
    public static SDKService bindSdkService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.belravan.android.sdk.service.START").setClassName(app, SDKService.class.getName())
                .putExtra("appId", app.getPackageName()).putExtra("authToken", new byte[] {1});
        SDKService service = Robolectric.buildService(SDKService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
        return service;
    }

    /** The pen comes into range of a running scan. */
    public static void advertise(StandInPen pen) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice(pen.address), -50, pen.scanRecord());
        idle();
    }

    /**
     * For runs that begin behind the LICENSE handshake (the pen leaves the session key unanswered
     * when refusesLicence is false): runs what a verified echo runs, the app id sent to the pen, on
     * the SDK service's session.
     */
    public static void behindHandshake(String appId) throws Exception {
        new PenCommands().sendAppId(appId, (BleTransport) session().getDevice());
        idle();
    }

    /** The SDK service's device session, the one all its clients share. */
    public static DeviceSession session() throws Exception {
        Field field = SDKService.class.getDeclaredField("deviceSession");
        field.setAccessible(true);
        return (DeviceSession) field.get(null);
    }

    /** Runs what the main looper has due within the next half second. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
