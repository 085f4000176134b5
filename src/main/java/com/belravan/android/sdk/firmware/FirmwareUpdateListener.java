package com.belravan.android.sdk.firmware;

import org.w3c.dom.Document;

/**
 * Told by FirmwareUpdater when the update document is loaded and when the bundled firmware version
 * is known.
 */
public interface FirmwareUpdateListener {
	public void onUpdateDocument(Document document);
	public void onAppFirmwareVersion(long versionCode);
}
