package com.belravan.android.sdkservice;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Utils {

    /**
     * Return the set of integer SDK levels supported by this SDK Service.
     *
     * @return int[] of supported SDK level integers
     */
    public static int[] getSupportedSDKLevels() {
        // Built once. The same array is returned on every call, so callers must not modify it.
        if(null == supportedSDKLevels) {
            supportedSDKLevels = new int[] {3,4,5};
        }
        return supportedSDKLevels;
    }
    private static int[] supportedSDKLevels = null;

    /**
     * Check the SDK levels requested by the client are supported by the SDK service.
     * If the client requests an unsupported SDK level then the request will fail.
     * If the client requests fewer SDK levels than the SDK Service supports then the
     * request will fail as well.
     *
     * @param sdkLevelsRequested int array of SDK levels requested by the client
     * @return SupportFeaturesError.UPDATE_SDK SDK Service must be updated
     *         SupportFeaturesError.UPDATE_CLIENT Client must be updated
     *         SupportFeaturesError.SUPPORTED if the SDK Service is supported by the client
     */
    public static int willSupportRequestedSDKLevels(int[] sdkLevelsRequested) {
        // sdkLevelsRequested must not be null.
        int [] supportedSDKLevelsLocal = null;
        Set<Integer> supportedServiceSDKLevels, supportedClientSDKLevels;

        supportedSDKLevelsLocal = getSupportedSDKLevels();

        // Fail fast.
        if(sdkLevelsRequested.length < supportedSDKLevelsLocal.length) {
            return SupportFeaturesError.UPDATE_CLIENT;
        }

        // Both set names refer to one set: the service levels plus the requested ones. Service
        // {3,4,5} and request {3,4,5,6} give size 4, not 3, so the result is UPDATE_SDK.
        supportedClientSDKLevels = new HashSet<Integer>(Arrays.asList((Integer[])Utils.toObject(supportedSDKLevelsLocal)));
        supportedServiceSDKLevels = supportedClientSDKLevels;

        supportedServiceSDKLevels.addAll(Arrays.asList((Integer[])Utils.toObject(sdkLevelsRequested)));

        if(supportedServiceSDKLevels.size() == supportedSDKLevelsLocal.length) {
            // Every requested level is one of the SDK Service's supported SDK levels.
            return SupportFeaturesError.SUPPORTED;
        }

        return SupportFeaturesError.UPDATE_SDK;
    }

    public static Integer [] toObject(int [] ints) {

        if(ints == null) {
            return null;
        }

        // Empty input returns the shared empty array rather than a new one.
        if(ints.length == 0) {
            return EMPTY_INTEGER_OBJECT_ARRAY;
        }

        final Integer [] objects = new Integer[ints.length];
        for(int i =0; i < ints.length; i++) {
            objects[i] = ints[i];
        }
        return objects;
    }

    public static final Integer [] EMPTY_INTEGER_OBJECT_ARRAY = new Integer[] {};

    /**
     * Returns null for null input. Each byte becomes two uppercase hex digits and a space, so
     * {0x0A, (byte)0xFF} gives "0A FF " with a trailing space.
     */
    public static String byteArrayToHexString(byte[] ba)
    {
        if(ba == null) return null;

        StringBuilder hex = new StringBuilder(ba.length * 2);
        for(byte b : ba)
        {
            // Masking first keeps each nibble in 0..15 even for negative bytes, which are
            // sign-extended.
            hex.append(HEXCHARS.charAt((b & 0xF0) >> 4)).append(HEXCHARS.charAt(b & 0x0F)).append(' ');
        }

        return hex.toString();
    }
    private static final String HEXCHARS = "0123456789ABCDEF";

    /**
     * Expects an even-length string of hex digits with no separators. "0AFF" gives {0x0A,
     * (byte)0xFF}, so the spaced output of byteArrayToHexString is not read back as it is.
     */
    public static byte[] hexStringToByteArray(String hexString) {
        int len = hexString.length();
        StringBuilder sb = new StringBuilder();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i+1), 16));
        }
        return data;
    }


    private static final String TAG = Utils.class.getSimpleName();

}
