package com.belravan.android.sdk.service;

import com.belravan.android.sdk.bleconnectivity.BleTransport;
import com.belravan.android.sdk.bleconnectivity.PenCommands;
import com.belravan.android.sdk.dispatch.BaseTransport;

class SDKService$1$1
implements Runnable
{
	final SDKService.SDKServiceStub this$1;
	final BaseTransport transport;
	final String name;
	final int index;
	
	SDKService$1$1(SDKService.SDKServiceStub stub, BaseTransport t, String n, int i)
	{
		this.this$1 = stub;
		this.transport = t;
		this.name = n;
		this.index = i;
	}
	@Override
	public void run()
	{
		PenCommands commands = new PenCommands();
		// Makes a new PenCommands on each run. The cast throws ClassCastException unless the
		// transport passed in is a BleTransport.
		commands.requestPageArchive((BleTransport)this.transport, this.name, this.index);
	}
}
