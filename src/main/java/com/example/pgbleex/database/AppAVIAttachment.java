/*
 * ORMLite-mapped row of the attachment table that can also pass between Android components as a
 * Parcelable. Each persisted field has a column-name constant used in its DatabaseField
 * annotation, so queries can refer to the same names. The Parcel constructor reads fields in
 * exactly the order writeToParcel writes them, and CREATOR routes unparcelling to that
 * constructor.
 */
package com.example.pgbleex.database;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = DatabaseHelper.APP_AVI_ATTACHMENT_TBL)
public class AppAVIAttachment implements Parcelable {

	public static final String _AUTOID = "_autoId";
	public static final String DOCID = "docId";
	public static final String PENID = "penId";
	public static final String FILEPATH = "filePath";
	public static final String FILETYPE = "fileType";
	public static final String MESSAGE = "message";
	public static final String DATETIME = "datetime";
	public static final String STATUS = "status";
	
	
	/**
	 * Generated by the database on insert, so a new object holds 0 until it is created through the
	 * DAO.
	 */
	@DatabaseField(columnName = _AUTOID, canBeNull = false, generatedId = true , dataType = DataType.INTEGER)
	private int _autoId;
	
	@DatabaseField(columnName = DOCID, canBeNull = false  , dataType = DataType.STRING)
	private String docId;
	
	@DatabaseField(columnName = PENID, canBeNull = false  , dataType = DataType.STRING)
	private String penId;
	
	@DatabaseField(columnName = FILEPATH, canBeNull = false  , dataType = DataType.STRING)
	private String filePath;

	@DatabaseField(columnName = FILETYPE, canBeNull = false  , dataType = DataType.STRING)
	private String fileType;
	
	/**
	 * message may be null; the other string columns and datetime are declared not null.
	 */
	@DatabaseField(columnName = MESSAGE, canBeNull = true  , dataType = DataType.STRING)
	private String message;
	
	/**
	 * The format keeps milliseconds, so times a few milliseconds apart stay distinct in the stored
	 * text.
	 */
	@DatabaseField(columnName = DATETIME, canBeNull = false, dataType = DataType.DATE, format="yyyy-MM-dd HH:mm:ss.SSS")
	private Date datetime;
	
	/**
	 * New rows get status 0 as the column default.
	 */
	@DatabaseField(columnName = STATUS, dataType = DataType.INTEGER, defaultValue="0")
	private int status;
	

	/**
	 * ORMLite needs this no-argument constructor to build objects from query results.
	 */
	public AppAVIAttachment() {
		super();
	}
	
	
	/** Parcelling part **/
    public static final Parcelable.Creator<AppAVIAttachment> CREATOR = new Parcelable.Creator<AppAVIAttachment>() {
    	@Override
    	public AppAVIAttachment createFromParcel(Parcel source) {
    		return parseParcel(source);
    	}

    	@Override
    	public AppAVIAttachment[] newArray(int size) {
    		return createArray(size);
    	}

    	public AppAVIAttachment parseParcel(Parcel parcel) {
    		return new AppAVIAttachment(parcel);
    	}

    	public AppAVIAttachment[] createArray(int size) {
    		return new AppAVIAttachment[size];
    	}
    };
	
    /**
     * Read order must match writeToParcel exactly; swapping datetime and message here would read
     * the wrong types. The date is rebuilt from its millisecond value.
     */
    protected AppAVIAttachment(Parcel in) {
		this._autoId 	= in.readInt();
		this.docId 		= in.readString();
		this.penId 		= in.readString();
		this.filePath 	= in.readString();
		this.fileType 	= in.readString();
		this.datetime 	= new Date(in.readLong());
		this.message 	= in.readString();
		this.status 	= in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this._autoId);
		dest.writeString(this.docId);
		dest.writeString(this.penId);
		dest.writeString(this.filePath);
		dest.writeString(this.fileType);
		// datetime must be set before parcelling, because getTime() is called on it directly;
		// message may be null because writeString accepts null.
		dest.writeLong(this.datetime.getTime());
		dest.writeString(this.message);
		dest.writeInt(this.status);
		
	}
	/** End of Parcelling part **/


	public int getAutoId() {
		return _autoId;
	}


	public void setAutoId(int autoId) {
		this._autoId = autoId;
	}


	public String getFilePath() {
		return filePath;
	}


	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}


	public String getMessage() {
		return message;
	}


	public void setMessage(String message) {
		this.message = message;
	}


	public Date getDatetime() {
		return datetime;
	}


	public void setDatetime(Date datetime) {
		this.datetime = datetime;
	}


	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getDocId() {
		return docId;
	}


	public void setDocId(String docId) {
		this.docId = docId;
	}


	public String getPenId() {
		return penId;
	}


	public void setPenId(String penId) {
		this.penId = penId;
	}


	public String getFileType() {
		return fileType;
	}


	public void setFileType(String fileType) {
		this.fileType = fileType;
	}
	
}
