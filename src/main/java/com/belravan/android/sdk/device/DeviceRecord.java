/*
 * Holds what is known about one pen: a display id and label given at construction, plus
 * descriptive strings, a transport set, pairing flags and serial and model numbers. Only the three
 * pairing flags have setters; every other field is read through a getter, and toString renders all
 * fields on one line for logging.
 */
package com.belravan.android.sdk.device;

import java.util.Set;

/**
 * Defines all fields for a device on the system
 */
public class DeviceRecord {

    private String displayId;
    private String label;
    private String type;
    private String firmware;
    private String manufacturer;
    private String model;
    /**
     * Raw Set with no element type, so toString prints whatever the set's own toString gives.
     */
    private Set transports;
    private boolean paired;
    private boolean inPairingMode;
    private boolean needPinCode;
    private long serialNumber;
    private byte modelNumber;

    /**
     * The mac argument becomes the display id returned by getDisplayId. Every other field keeps
     * its Java default (null, false or 0) until set.
     */
    public DeviceRecord(String mac, String label) {

        this.displayId = mac;
        this.label = label;
    }

    public String getDisplayId() {
        return displayId;
    }

    public void setPaired(boolean paired) {
        this.paired = paired;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setNeedPinCode(boolean needPinCode) {
        this.needPinCode = needPinCode;
    }

    public String getModel() {
        return model;
    }

    public void setInPairingMode(boolean inPairingMode) {
        this.inPairingMode = inPairingMode;
    }

    public String getType() {
        return type;
    }

    public String getFirmware() {
        return firmware;
    }

    public String getLabel() {
        return label;
    }

    public boolean isPaired() {
        return paired;
    }

    public boolean isInPairingMode() {
        return inPairingMode;
    }

    public boolean isNeedPinCode() {
        return needPinCode;
    }

    public long getSerialNumber() {
        return serialNumber;
    }

    public byte getModelNumber() {
        return modelNumber;
    }

    @Override
    public String toString() {
        // Each field is appended as name=value, with string fields in single quotes, so an unset
        // string prints as 'null'.
        StringBuilder string = new StringBuilder();
        string.append("LSDeviceRecord{");
        string.append("displayID='" + displayId + "'");
        string.append(", manufacturer='" + manufacturer + "'");
        string.append(", model='" + model + "'");
        string.append(", type='" + type + "'");
        string.append(", firmware='" + firmware + "'");
        string.append(", label='" + label +"'");
        string.append(", transports=" + transports);
        string.append(", paired=" + paired);
        string.append(", inPairingMode=" + inPairingMode);
        string.append(", needPinCode=" + needPinCode);
        string.append(", serialNumber=" + serialNumber);
        string.append(", modelNumber=" + modelNumber);

        // The closing brace is added last, e.g. LSDeviceRecord{displayID='x', ..., modelNumber=0}.
        return string.append('}').toString();
    }
}
