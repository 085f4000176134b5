package com.belravan.android.sdk.service.listener;

/**
 * Adds nothing to Session.Listener. It only gives sessions a narrower listener type.
 */
public abstract interface SessionEventListener extends com.belravan.android.sdk.session.Session.Listener
{
}
