/*
 * Opens the app's SQLite database through ORMLite and hands out one DAO per table. getInstance
 * lazily builds a single shared helper and opens the database for writing. On first open this runs
 * onCreate, which creates the three tables. Each DAO getter creates its DAO on the first call and
 * reuses it afterwards.
 */
package com.example.pgbleex.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASENAME = "retailer.db";
	private static final int DATABASEVERSION = 1;
	public static final String DOCUMENT_TBL = "document";
	public static final String STROKE_TBL = "stroke";
	public static final String APP_AVI_ATTACHMENT_TBL = "audioVideoImgAttachment";
	
	private static DatabaseHelper databaseHelper;
	private Context context = null;
	private Dao<AppDocument, Integer> appDocumentDao = null;
	private Dao<AppStroke, Integer> appStrokeDao = null;
	private Dao<AppAVIAttachment, Integer> appAviAttachmentDao = null;
	

	private DatabaseHelper(Context ctx) {
		super(ctx, DATABASENAME, null, DATABASEVERSION);
		this.context = ctx;
	}
	
	/**
	 * Builds a helper for any given name and version, separate from the shared instance.
	 */
	public DatabaseHelper(Context context, String databaseName,
			SQLiteDatabase.CursorFactory factory, int databaseVersion) {
		super(context, databaseName, factory, databaseVersion);
		this.context = context;
	}

	/**
	 * Only the first call builds the helper and keeps its context; later calls return the same
	 * helper and ignore ctx. getWritableDatabase makes sure the tables exist before any DAO is
	 * used.
	 */
	public static DatabaseHelper getInstance(Context ctx) {
		if (databaseHelper == null) {
			databaseHelper = new DatabaseHelper(ctx);
			databaseHelper.getWritableDatabase();
		}
		return databaseHelper;
	}

	public Dao<AppAVIAttachment, Integer> getAppAVAttachmentDao() {
		try {
			// If getDao throws, the error is printed and null is returned, and the next call tries
			// again.
			if (appAviAttachmentDao == null) {
				appAviAttachmentDao = getDao(AppAVIAttachment.class);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return appAviAttachmentDao;
	}

	public Dao<AppDocument, Integer> getAppDocumentDao() {
		try {
			if (appDocumentDao == null) {
				appDocumentDao = getDao(AppDocument.class);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return appDocumentDao;
	}
	
	public Dao<AppStroke, Integer> getAppStrokeDao() {
		try {
			if (appStrokeDao == null) {
				appStrokeDao = getDao(AppStroke.class);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return appStrokeDao;
	}
	

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			//This method will create table if it does not exists. We don't need to run SQL queries for table creation.
			TableUtils.createTableIfNotExists(connectionSource, AppDocument.class);
			TableUtils.createTableIfNotExists(connectionSource, AppStroke.class);
			TableUtils.createTableIfNotExists(connectionSource, AppAVIAttachment.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Nothing changes on a version bump, so existing tables keep their schema when DATABASEVERSION
	 * rises.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, 
			ConnectionSource connectionSource, int oldVersion, int newVersion) {
	}

}
