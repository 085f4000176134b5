package com.belravan.android.sdk.service;

import android.os.RemoteException;
import android.util.Log;

import com.belravan.android.sdkservice.data.DocumentInfo;
import com.belravan.android.sdkservice.devicesession.LSSessionConnectionDataListener;

import java.util.Hashtable;

class SDKService$1$5
implements Runnable
{
	final SDKService.SDKServiceStub this$1;
	final Hashtable table;
	final LSSessionConnectionDataListener listener;
	final String name;
	
	SDKService$1$5(SDKService.SDKServiceStub stub, Hashtable t, LSSessionConnectionDataListener l, String n)
	{
		this.this$1 = stub;
		this.table = t;
		this.listener = l;
		this.name = n;
	}
	@Override
	public void run()
	{
		// The document info is extracted before the listener check, so extraction runs even when
		// no listener exists.
		DocumentInfo di = this.this$1.service.extractDocumentInfo(this.table);
		if (this.listener != null) {
			try
			{
				this.listener.onDocumentInfo(di);
			}
			catch (RemoteException e)
			{
				// A failed remote callback is only printed. The document info is dropped and not
				// sent again.
				e.printStackTrace();
			}
		} else {
			Log.e(this.this$1.tag, "getPageInfo() - UNABLE to obtain data listener for - " + this.name + ". Getting Page Info failed");
		}
	}
}
