package com.belravan.android.sdk.service;

class SDKService$1$2
implements Runnable
{
	final SDKService.SDKServiceStub this$1;
	
	SDKService$1$2(SDKService.SDKServiceStub stub)
	{
		this.this$1 = stub;
	}
	@Override
	public void run()
	{
		// Only clears the service's pending app-info flag. It has no other effect.
		if (this.this$1.service.pendingAppInfo)
			this.this$1.service.pendingAppInfo = false;
	}
}
