package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the Fabric crash-reporting service, which no reachable registry serves: with()
 * starts no kit and sends nothing.
 */
public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
