/*
 * ORMLite-mapped row of the stroke table that can also be parcelled. Besides page, device id,
 * start time and status, a stroke holds four growable lists: t_rel, f, x and y. Their element
 * types match the long time, byte force and short coordinates of RxPaint, and each list is saved
 * as one serialized column. The Parcel constructor must read every field in the order
 * writeToParcel writes it.
 */
package com.example.pgbleex.database;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;

@DatabaseTable(tableName = DatabaseHelper.STROKE_TBL)
public class AppStroke implements Parcelable {

	public static final String _AUTOID = "_autoId";
	public static final String PAGE = "page";
	public static final String DEVICE_ID = "device_id";
	public static final String T_START = "t_start";
	public static final String STATUS = "status";
	public static final String T_REL = "t_rel";
	public static final String F = "f";
	public static final String X = "x";
	public static final String Y = "y";
	
	/**
	 * Assigned by the database when the row is created through the DAO.
	 */
	@DatabaseField(columnName = _AUTOID, canBeNull = false, generatedId = true , dataType = DataType.INTEGER)
	private int _autoId;
	
	@DatabaseField(columnName = PAGE, canBeNull = true  , dataType = DataType.STRING)
	private String page;
	
	@DatabaseField(columnName = DEVICE_ID, canBeNull = true  , dataType = DataType.STRING)
	private String device_id;

	/**
	 * Declared not null, but as a primitive long it is always written, as 0 if never set.
	 */
	@DatabaseField(columnName = T_START, canBeNull = false  , dataType = DataType.LONG)
	private long t_start ;

	@DatabaseField(columnName = STATUS, dataType = DataType.INTEGER, defaultValue="0")
	private int status;
	
	/**
	 * SERIALIZABLE stores the whole ArrayList as one Java-serialized value, so SQL cannot query
	 * the list element by element. Nothing here ties the lengths of the four lists together.
	 */
	@DatabaseField(columnName = T_REL, canBeNull = false  , dataType = DataType.SERIALIZABLE)
	public ArrayList<Long> t_rel = new ArrayList<Long>();
	
	@DatabaseField(columnName = F, canBeNull = false  , dataType = DataType.SERIALIZABLE)
	public ArrayList<Byte> f = new ArrayList<Byte>();
	
	@DatabaseField(columnName = X, canBeNull = false  , dataType = DataType.SERIALIZABLE)
	public ArrayList<Short> x = new ArrayList<Short>();
	
	@DatabaseField(columnName = Y, canBeNull = false  , dataType = DataType.SERIALIZABLE)
	public ArrayList<Short> y = new ArrayList<Short>();


	public AppStroke() {
		super();
	}
	
	
	/** Parcelling part **/
    public static final Parcelable.Creator<AppStroke> CREATOR = new Parcelable.Creator<AppStroke>() {
    	@Override
    	public AppStroke createFromParcel(Parcel source) {
    		return parseParcel(source);
    	}

    	@Override
    	public AppStroke[] newArray(int size) {
    		return createArray(size);
    	}

    	public AppStroke parseParcel(Parcel parcel) {
    		return new AppStroke(parcel);
    	}

    	public AppStroke[] createArray(int size) {
    		return new AppStroke[size];
    	}
    };
	
    /**
     * Private, so only CREATOR builds objects from a Parcel. readArrayList(null) uses the default
     * class loader, which can load the boxed Long, Byte and Short elements. The lists it returns
     * replace the empty ones set by the field initializers.
     */
    private AppStroke(Parcel in) {
		this._autoId 	= in.readInt();
		this.page 		= in.readString();
		this.device_id 	= in.readString();
		this.t_start 	= in.readLong();
		this.status 	= in.readInt();
		this.t_rel 	= in.readArrayList(null);
		this.f 	= in.readArrayList(null);
		this.x 	= in.readArrayList(null);
		this.y 	= in.readArrayList(null);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this._autoId);
		dest.writeString(this.page);
		dest.writeString(this.device_id);
		dest.writeLong(this.t_start);
		dest.writeInt(this.status);
		// writeList records each list's length and each element's type, which readArrayList reads
		// back on the other side.
		dest.writeList(this.t_rel);
		dest.writeList(this.f);
		dest.writeList(this.x);
		dest.writeList(this.y);
		
	}
	/** End of Parcelling part **/


	public int get_autoId() {
		return _autoId;
	}


	public void set_autoId(int _autoId) {
		this._autoId = _autoId;
	}


	public String getPage() {
		return page;
	}


	public void setPage(String page) {
		this.page = page;
	}


	public String getDevice_id() {
		return device_id;
	}


	public void setDevice_id(String device_id) {
		this.device_id = device_id;
	}


	public long getT_start() {
		return t_start;
	}


	public void setT_start(long t_start) {
		this.t_start = t_start;
	}


	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}


	/**
	 * Returns the live list, so callers that append to it change this stroke directly.
	 */
	public ArrayList<Long> getT_rel() {
		return t_rel;
	}


	public void setT_rel(ArrayList<Long> t_rel) {
		this.t_rel = t_rel;
	}


	public ArrayList<Byte> getF() {
		return f;
	}


	public void setF(ArrayList<Byte> f) {
		this.f = f;
	}


	public ArrayList<Short> getX() {
		return x;
	}


	public void setX(ArrayList<Short> x) {
		this.x = x;
	}


	public ArrayList<Short> getY() {
		return y;
	}


	public void setY(ArrayList<Short> y) {
		this.y = y;
	}
	
}
