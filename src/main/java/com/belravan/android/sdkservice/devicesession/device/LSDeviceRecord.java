package com.belravan.android.sdkservice.devicesession.device;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/** Simple wrapper for basic information about a pen.
 *  
 * 
 *
 */
public class LSDeviceRecord implements Parcelable
{
	private String deviceID;
	private String manufacturer;
	private String model;
	private String type;
	private String firmware;
	private String label;
	private boolean paired;
	private boolean inPairingMode;
	private boolean needPinCode;
	private long serialNumber;
	private byte modelNumber;
	/**
	 * This initializer runs before either constructor body, so the parcel constructor can read
	 * into the list. The getter hands out this same instance.
	 */
	private List<String> pairedDevices = new ArrayList<String>( 4 );

	public static final Parcelable.Creator<LSDeviceRecord> CREATOR = new Parcelable.Creator() {
		public LSDeviceRecord createFromParcel(Parcel in) {
			return createRecord(in);
		}

		public LSDeviceRecord[] newArray(int size) {
			return createRecordArray(size);
		}

		public LSDeviceRecord createRecord(Parcel in) {
	      return new LSDeviceRecord(in);
	    }

		public LSDeviceRecord[] createRecordArray(int size) {
	      return new LSDeviceRecord[size];
	    }
	};

	
	/**
	 * Reads must follow writeToParcel exactly: six strings, three flag bytes, the serial number,
	 * the model byte, then the list.
	 */
	public LSDeviceRecord(Parcel in) {
      this.deviceID = in.readString();
      this.manufacturer = in.readString();
      this.model = in.readString();
      this.type = in.readString();
      this.firmware = in.readString();
      this.label = in.readString();
      this.paired = (in.readByte() != 0);
      this.inPairingMode = (in.readByte() != 0 );
      this.needPinCode = (in.readByte() != 0);
      this.serialNumber = in.readLong();
      // The model number travels as one raw byte, unchanged.
      this.modelNumber = in.readByte();
      // Fills the list created by the field initializer rather than replacing it.
      in.readStringList(this.pairedDevices);
	}

	/** 
	 * @param inAddress the device ID
	 * @param inLabel the label
	 */
	public LSDeviceRecord(String inAddress, String inLabel) {
		// All other fields keep their defaults: null strings, false flags, zero numbers and an
		// empty list.
		this.setDeviceID( inAddress );
		this.setLabel( inLabel );
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	
	public int describeContents()
	{
		return 0;
	}

	/**
	 * @return the deviceID
	 */
	public String getDeviceID()
	{
		return this.deviceID;
	}

	/**
	 * @return the firmware
	 */
	public String getFirmware()
	{
		return this.firmware;
	}


	/**
	 * @return the label
	 */
	public String getLabel()
	{
		return this.label;
	}

	/**
	 * @return the manufacturer
	 */
	public String getManufacturer()
	{
		return this.manufacturer;
	}


	/**
	 * @return the model
	 */
	public String getModel()
	{
		return this.model;
	}

	/**
	 * @return the modelNumber
	 */
	public byte getModelNumber()
	{
		return this.modelNumber;
	}

	/** Returns the first ";;"-separated token of the paired device entry at the given index, or null. */
	public String getPairedDeviceName(int i)
	{
		StringTokenizer st; 
		
		// An index outside 0 to size-1 throws IndexOutOfBoundsException. A null entry gives null.
		if (this.pairedDevices.get(i) != null)
		{
			// StringTokenizer treats each ';' as a delimiter on its own and skips leading ones.
			// "Pen;;A1" and ";Pen;A1" both give "Pen". An empty entry or ";;" has no tokens and
			// gives null.
			st = new StringTokenizer(this.pairedDevices.get(i), ";;");
			if (st.countTokens() > 0)
			{
				return st.nextToken();
			}
			else
			{
				return null;
			}
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Returns the live list, so changes made through it alter this record.
	 */
	public List<String> getPairedDevices()
	{
		return this.pairedDevices;
	}

	/**
	 * @return the serialNumber
	 */
	public long getSerialNumber()
	{
		return this.serialNumber;
	}

	/**
	 * @return the type
	 */
	public String getType()
	{
		return this.type;
	}

	/**
	 * @return the inPairingMode
	 */
	public boolean isInPairingMode()
	{
		return this.inPairingMode;
	}

	/**
	 * @return the paired
	 */
	public boolean isPaired()
	{
		return this.paired;
	}
	

	/**
	 * @return the needPinCode
	 */
	public boolean needPinCode()
	{
		return this.needPinCode;
	}

	/**
	 * @param deviceID the deviceID to set
	 */
	public void setDeviceID( String deviceID )
	{
		this.deviceID = deviceID;
	}

	/**
	 * @param firmware the firmware to set
	 */
	public void setFirmware( String firmware )
	{
		this.firmware = firmware;
	}

	/**
	 * @param inPairingMode the inPairingMode to set
	 */
	public void setInPairingMode( boolean inPairingMode )
	{
		this.inPairingMode = inPairingMode;
	}

	/**
	 * @param label the label to set
	 */
	public void setLabel( String label )
	{
		this.label = label;
	}

	/**
	 * @param manufacturer the manufacturer to set
	 */
	public void setManufacturer( String manufacturer )
	{
		this.manufacturer = manufacturer;
	}

	/**
	 * @param model the model to set
	 */
	public void setModel( String model )
	{
		this.model = model;
	}

	/**
	 * @param modelNumber the modelNumber to set
	 */
	public void setModelNumber( byte modelNumber )
	{
		this.modelNumber = modelNumber;
	}

	/**
	 * @param needPinCode the needPinCode to set
	 */
	public void setNeedPinCode( boolean needPinCode )
	{
		this.needPinCode = needPinCode;
	}

	/**
	 * @param paired the paired to set
	 */
	public void setPaired( boolean paired )
	{
		this.paired = paired;
	}

	
	/**
	 * @param pairedDevices the pairedDevices to set
	 */
	public void setPairedDevices( List<String> pairedDevices )
	{
		// Entries are copied, so later changes to the argument are not reflected here. A null
		// argument throws NullPointerException after the old entries are already cleared.
		this.pairedDevices.clear();
		
		for( String devName : pairedDevices )
		{
			this.pairedDevices.add( devName );
		}
	}


	/**
	 * @param serialNumber the serialNumber to set
	 */
	public void setSerialNumber( long serialNumber )
	{
		this.serialNumber = serialNumber;
	}

	/**
	 * @param type the type to set
	 */
	public void setType( String type )
	{
		this.type = type;
	}

	/** Creates a formatted string describing this record. 
	 * 
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append( "address = " ).append( this.deviceID ).append( ", " );
		sb.append( "label = " ).append( this.label ).append( ", " );
		// Only the count of paired devices is shown, not their names.
		sb.append( "list size=" + this.pairedDevices.size() );
		
		return sb.toString();
	}
	
	
	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */

	public void writeToParcel( Parcel dest, int flags )
	{
      // The write order here defines the parcel layout read by the parcel constructor. The flags
      // argument is not used.
      dest.writeString( this.deviceID );
      dest.writeString( this.manufacturer );
      dest.writeString( this.model );
      dest.writeString( this.type );
      dest.writeString( this.firmware );
      dest.writeString( this.label );

      dest.writeByte( (byte)(this.paired ? 1 : 0) );
      dest.writeByte( (byte)(this.inPairingMode ? 1 : 0) );
      // Produces the same 1/0 encoding as the two flags above.
      dest.writeByte( (byte)( !this.needPinCode ? 0 : 1) );
      
      dest.writeLong( this.serialNumber );
      
      dest.writeByte( modelNumber );
      dest.writeStringList(this.pairedDevices);
	}
}
