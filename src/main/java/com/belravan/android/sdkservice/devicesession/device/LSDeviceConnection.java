/*
 * Holds a pen's device record, four observation flags, a connection state and a transport set, and
 * carries them through a Parcel so the listener stub can pass them across binder calls.
 * writeToParcel writes the record and then one byte per flag, and the Parcel constructor, reached
 * through CREATOR, reads them back in that same order. The state and transport set are not
 * written, so a copy rebuilt from a parcel has both null.
 */
package com.belravan.android.sdkservice.devicesession.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.belravan.android.sdkservice.transport.LSConnectionState;

import java.util.Set;

/** LSDeviceConnection is a simple wrapper for encapsulating meta data regarding pen connections. 
 * 
 * It is parcelable so it can be passed across AIDL calls.
 * 
 *
 */
public class LSDeviceConnection implements Parcelable
{

	/**
	 * Written with writeParcelable, so a null record comes back as null after a round trip.
	 */
	private LSDeviceRecord deviceRecord;
	private Set transportConnections;
	private LSConnectionState state; 
    /**
     * These four flags travel as one byte each, in this order; writeToParcel and the Parcel
     * constructor must keep the same order or values land in the wrong fields.
     */
    private boolean observeHoverCoordinates;
    private boolean observeActivePage;
    private boolean observeTapEvents;
    private boolean observeEvents;
    
	/**
	 * createFromParcel and newArray hand off to the two helpers below, which are reachable only
	 * inside this anonymous class.
	 */
	public static final Parcelable.Creator<LSDeviceConnection> CREATOR = new Parcelable.Creator() {
		public LSDeviceConnection createFromParcel(Parcel in) {
			return createConnection(in);
		}

		public LSDeviceConnection[] newArray(int size) {
			return createConnectionArray(size);
		}

		public LSDeviceConnection createConnection(Parcel in) {
	      return new LSDeviceConnection(in);
	    }

		public LSDeviceConnection[] createConnectionArray(int size) {
	      return new LSDeviceConnection[size];
	    }
	};

	/**
	 * Leaves the record, state and transport set null and every flag false until the setters run.
	 */
	public LSDeviceConnection()
	{
      super();
	}
	
	public LSDeviceConnection(Parcel in) {
		// Passing the LSDeviceRecord class loader lets readParcelable instantiate the class whose
		// name writeParcelable stored.
		this.deviceRecord = ((LSDeviceRecord)in.readParcelable(LSDeviceRecord.class.getClassLoader()));
        
        // Any nonzero byte reads as true, while writeToParcel only ever writes 1 or 0.
        this.observeHoverCoordinates = (in.readByte() != 0);
        this.observeActivePage = (in.readByte() != 0 );
        this.observeTapEvents = (in.readByte() != 0);
        this.observeEvents = (in.readByte() != 0);
	}
	
	/* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	public int describeContents()
	{
		// Returns 0 because neither these fields nor the nested record report file descriptors.
		return 0;
	}

	/**
	 * @return the deviceRecord
	 */
	public LSDeviceRecord getDeviceRecord()
	{
		return this.deviceRecord;
	}

	/**
	 * @return the state
	 */
	public LSConnectionState getState()
	{
		return this.state;
	}

	/**
	 * @return the transportConnections
	 */
	public Set getTransportConnections()
	{
		return this.transportConnections;
	}

    public boolean isObserveActivePage()
    {
        return this.observeActivePage;
    }

    public boolean isObserveEvents()
    {
        return this.observeEvents;
    }

    public boolean isObserveHoverCoordinates()
    {
        return this.observeHoverCoordinates;
    }

    public boolean isObserveTapEvents()
    {
        return this.observeTapEvents;
    }

	/**
	 * @param deviceRecord the deviceRecord to set
	 */
	public void setDeviceRecord( LSDeviceRecord deviceRecord )
	{
		this.deviceRecord = deviceRecord;
	}

    public void setObserveActivePage( boolean observeActivePage )
    {
        this.observeActivePage = observeActivePage;
    }

    public void setObserveEvents( boolean observeEvents )
    {
        this.observeEvents = observeEvents;
    }

    public void setObserveHoverCoordinates( boolean observeHoverCoordinates )
    {
        this.observeHoverCoordinates = observeHoverCoordinates;
    }

    public void setObserveTapEvents( boolean observeTapEvents )
    {
        this.observeTapEvents = observeTapEvents;
    }

	/**
	 * @param state the state to set
	 */
	public void setState( LSConnectionState state )
	{
		this.state = state;
	}

	/**
	 * @param transportConnections the transportConnections to set
	 */
	public void setTransportConnections( Set transportConnections )
	{
		this.transportConnections = transportConnections;
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	public void writeToParcel( Parcel dest, int flags )
	{
      // The flags value 1 is handed on to the record's own writeToParcel, which ignores it.
      dest.writeParcelable(this.deviceRecord, 1);
      
      // For example, hover true, active page false, tap false and events true write the bytes 1,
      // 0, 0, 1, which the Parcel constructor turns back into the same four flags.
      dest.writeByte( (byte)( this.observeHoverCoordinates ? 1 : 0 ) );
      dest.writeByte( (byte)( this.observeActivePage ? 1 : 0 ) );
      dest.writeByte( (byte)( this.observeTapEvents ? 1 : 0 ) );
      dest.writeByte( (byte)( this.observeEvents ? 1 : 0) );
	}
}
