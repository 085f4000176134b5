package com.belravan.android.sdk.service;

import com.belravan.android.sdk.bleconnectivity.BleTransport;
import com.belravan.android.sdk.bleconnectivity.PenCommands;
import com.belravan.android.sdk.dispatch.BaseTransport;

class SDKService$1$4
implements Runnable
{
	final SDKService.SDKServiceStub this$1;
	final BaseTransport transport;
	final long timestamp;
	
	SDKService$1$4(SDKService.SDKServiceStub stub, BaseTransport t, long ts)
	{
		this.this$1 = stub;
		this.transport = t;
		this.timestamp = ts;
	}

	@Override
	public void run()
	{
		PenCommands commands = new PenCommands();
		// Sends the captured timestamp to the pen. The cast throws ClassCastException unless the
		// transport is a BleTransport.
		commands.setTimeStamp((BleTransport)this.transport, this.timestamp);
	}
}
