package com.belravan.android.sdk.app;

/**
 * Values the Link screens hand to the SDK service.
 */
public class Constants {

    /**
     * SDK feature levels PenSessionManager asks canSupportFeatures for when its session starts;
     * the service allows scanning and connecting only once they are supported.
     */
    static final int[] REQUIRED_SDK_LEVELS = {3, 4, 5};
}
