package com.belravan.android.sdkservice.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Data object class containing pen's battery status information.
 *
 */
public class BatteryInfo implements Parcelable {
		
	// The remaining battery level
	private int level;
	// The battery voltage level
	private float voltage;
	// The battery temperature
	private int temperature;
	
	
	/** Parcel types must have CREATOR object. */
	public static final Parcelable.Creator<BatteryInfo> CREATOR = new Parcelable.Creator() {
		
		/** Creates battery info object from parcel. */
		public BatteryInfo createBatteryInfo(final Parcel in) {
			return new BatteryInfo(in);
		}

		/** Creates new array of battery info. */
		public BatteryInfo[] newBatteryInfoArray(final int size) {
			return new BatteryInfo[size];
		}

		@Override
		public Object createFromParcel(final Parcel in) {
			return createBatteryInfo(in);
		}

		@Override
		public Object[] newArray(final int size) {
			return newBatteryInfoArray(size);
		}

	};
	
	
	/**
	 * Constructor to create battery object from parcel-able.  This determines
	 * order of parcel-able elements.
	 * @param in
	 */
	public BatteryInfo(Parcel in) {
		
		// The order int, float, int must mirror writeToParcel. A type mismatch would misread every
		// value after it.
		level = in.readInt();
		voltage = in.readFloat();
		temperature = in.readInt();
		
	}
	
		
	/**
	 * The boxed arguments are unboxed on assignment, so passing null for any of them throws
	 * NullPointerException.
	 */
	public BatteryInfo(final Integer level,
					   final Float voltage,
					   final Integer temperature)
	{
		this.level = level;
		this.voltage = voltage;
		this.temperature = temperature;
	}
	

	public int describeContents() {
		return 0;
	}


	/**
	 * @return remaining power level
	 */
	public Integer getLevel() {
		// The getters box primitive fields, so they never return null even though their types
		// allow it.
		return this.level;
	}


	/**
	 * @return temperature
	 */
	public Integer getTemperature() {
		return this.temperature;
	}


	/**
	 * @return current voltage
	 */
	public Float getVoltage() {
		return this.voltage;
	}


	public void setLevel(int level) {
		this.level = level;
	}


	public void setTemperature(int tmp) {
		this.temperature = tmp;
	}


	public void setVoltage(float voltage) {
		this.voltage = voltage;
	}


	public String toString() {
		
		StringBuilder buffer = new StringBuilder();

		buffer.append("lvl = ").append(this.level).append(", ");
		buffer.append("vltg = ").append(this.voltage).append(", ");
		buffer.append("temp = ").append(this.temperature);

		return buffer.toString();
		
	}	
	
	public void writeToParcel(final Parcel out, final int flags) {
		
		// The order here fixes the Parcel layout that the Parcel constructor reads back.
		out.writeInt(this.level);
		out.writeFloat(this.voltage);
		out.writeInt(this.temperature);
		
	}
		
	
}
