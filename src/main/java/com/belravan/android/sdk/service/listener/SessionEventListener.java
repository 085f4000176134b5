package com.belravan.android.sdk.service.listener;

/**
 * Gives sessions a narrower listener type.
 */
public interface SessionEventListener
{
}
