package com.belravan.android.sdk.app.analytics;

/**
 * Keys and values of the parameters sent with an LsCaeMessage.
 */
public enum LsCaeParameter {
    kLSCAE_From_OOBE,
    kLSCAE_OOBE_Prop_Panel,
    kLSCAE_OOBE_Prop_Panel_OOBE1,
    kLSCAE_OOBE_Prop_Panel_OOBE2;

    /**
     * The constant's name without its "kLSCAE_" prefix, e.g. "From_OOBE".
     */
    public String getKey() {
        return name().substring("kLSCAE_".length());
    }

    public String getName() {
        return getKey();
    }
}
