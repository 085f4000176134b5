package com.belravan.android.sdk.device;

/**
 * Defines a device object in the system. This object should be used to represent abstract devices.
 */
public class DeviceRef {
}
