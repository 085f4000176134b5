package com.belravan.android.sdk.bleconnectivity;

import java.util.ArrayList;

public interface FileOperationListener {
	public void onComplete(boolean ok, int code);
	public void onCompleteWithCount(boolean ok, int code, int count);
	public void onDeleteComplete(boolean ok, int code, int count);
	public void onUpdateComplete(boolean ok, int code);
	public void onListResult(boolean ok, int code, ArrayList<FileInfo> files);
	
	/**
	 * Returning true lets BleFileService send the next put part. It is also called once at the
	 * end, and that result is ignored.
	 */
	public boolean canSendPart(int sent, int total);
}
