package com.crashlytics.android;

/**
 * Stand-in for the Crashlytics crash-reporting kit, which no reachable registry serves: it
 * collects and reports nothing.
 */
public class Crashlytics {
}
