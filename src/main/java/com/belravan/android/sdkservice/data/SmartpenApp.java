/*
 * Wraps a single application name so it can cross a Parcel. writeToParcel and the Parcel
 * constructor pair writeValue with readValue, which tag the value's type, so a null name
 * round-trips as null.
 */
package com.belravan.android.sdkservice.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Pen Application data structure.
 * 
 *
 */
public class SmartpenApp implements Parcelable {

	private String appName;

	/**
	 * Constructor
	 * 
	 * @param in
	 */
	public SmartpenApp(Parcel in) {
		// The cast is needed because readValue returns Object.
		appName = (String) in.readValue(String.class.getClassLoader());
	}

	public SmartpenApp(String appName) {
		this.appName = appName;
	}

	public String getAppName() {
		return appName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(appName);
	}

	public static final Parcelable.Creator<SmartpenApp> CREATOR = new Parcelable.Creator<SmartpenApp>() {
		public SmartpenApp createFromParcel(Parcel in) {
			return new SmartpenApp(in);
		}

		public SmartpenApp[] newArray(int size) {
			return new SmartpenApp[size];
		}
	};
}
