package com.belravan.android.sdkservice.transport;

/**
 * The low nibble selects devices and the next nibble selects modes. Combining both full masks
 * gives everything: 0x000F | 0x00F0 = 0x00FF.
 */
public class LSTransportVisibility {

    public short LSTransVis_None = 0x0000; // never visible

    public short LSTransVis_Devices_Mask = 0x000F; // Bits for device visibility
    public short LSTransVis_Devices_Paired = 0x0001; // Visible to previously paired devices only
    public short LSTransVis_Devices_Unpaired = 0x0002; // Visible to devices that have not been paired
    /**
     * Equals the whole device mask, so it sets bits beyond Paired | Unpaired (0x0003).
     */
    public short LSTransVis_Devices_All = 0x000F; // Visible to all devices, paired or not

    public short LSTransVis_Mode_Mask = 0x00F0; // Bits for visibility modes
    public short LSTransVis_Mode_Passive = 0x0010;
    public short LSTransVis_Mode_Active = 0x0020;
    public short LSTransVis_Mode_Connected = 0x0040; // Seen only while connected to devices
    public short LSTransVis_Mode_All = 0x00F0; // Visible in all modes

    public short LSTransVis_All_Devices_Modes = 0x00FF; // Visible all the time
}
