/*
 * Defines the SQLite schema for the app's local store and creates it through SQLiteOpenHelper.
 * onCreate runs five CREATE statements, for GPS fixes, session logs, paired devices, silent
 * notifications and annotations. The table and column name constants are shared with EventUploader
 * so that its inserts and queries match these definitions.
 */
package com.valvotix.CrossHtmlVideo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper  extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "E12MobileDatabaseBle";

    static final String _ID = "_id";

    static final String USER_ID = "userId";

    static final String SERVER_ID = "serverId";

    static final String LATITUDE = "lattiude";
    static final String LONGITUDE = "longitude";
    static final String ALTITUDE = "altitude";
    static final String DATE_TIME = "date_time";

    static final String DATA_MODE = "data_mode";

    static final String GPS_TABLE = "gps_details";

    static final String SILENT_TABLE = "silent_notification_data";
    static final String ANNOTATION_TABLE = "annotation_data";

	static final String DOC_ID = "doc_id";
	static final String ANNOTAION_DATA = "annotation_data";

    static final String SILENT_DATA = "silent_data";



    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on devices that already have an
     * older database.
     */
    private static final int DATABASE_VERSION = 3;

	/**
	 * Unlike the other statements, this one has no IF NOT EXISTS, so it fails when gps_details
	 * already exists; onUpgrade drops that table first so the statement can run.
	 */
	private String gpsTableSql = "Create table "
            + GPS_TABLE
            + " ( "
            + _ID
            + " integer primary key autoincrement ,"
            + USER_ID
            + " text ,"
            + SERVER_ID
            + " text ," +
            LATITUDE
            + " text ,"
            + LONGITUDE
            + " text ,"
            + ALTITUDE
            + " text ,"
            + DATE_TIME
            + " text ,"
            + DATA_MODE
            + " text);";


    static final String CONTENT_ID = "content_id";
    static final String LOGS = "logs";
    static final String CREATED_AT = "created_at";
    static final String UPDATED_AT = "updated_at";
    static final String UPDATED_TIME = "updated_time";

    static final String DEVICE_NAME = "device_name";
    static final String DEVICE_TYPE = "device_type";

    static final String STATUS = "status";

    static final String SESSION_LOGS = "sess_logs";

    /**
     * These column names are written out by hand and must stay equal to CONTENT_ID, LOGS and
     * UPDATED_TIME, which EventUploader uses.
     */
    private String sessLogsTableSql=    "CREATE TABLE IF NOT EXISTS sess_logs(id INTEGER PRIMARY KEY AUTOINCREMENT,content_id Text,logs Text,updated_time DATETIME DEFAULT CURRENT_TIMESTAMP);";

    static final String PAIRED_DEVICES = "paired_devices";

    /**
     * These column names must stay equal to DEVICE_NAME, DEVICE_TYPE, STATUS, CREATED_AT and
     * UPDATED_AT, which EventUploader inserts and queries by.
     */
    private String pairedDevicesTableSql=    "CREATE TABLE IF NOT EXISTS paired_devices(id INTEGER PRIMARY KEY AUTOINCREMENT,device_name varchar(0),device_type varchar(255),status varchar(255),created_at DATETIME,updated_at DATETIME DEFAULT CURRENT_TIMESTAMP);";



    private String silentTableSql = "CREATE TABLE IF NOT EXISTS " +
            SILENT_TABLE + " ( "
            + _ID
            + " integer primary key autoincrement ,"
            + SILENT_DATA
            + " text);";


    private String annotationTableSql = "CREATE TABLE IF NOT EXISTS "
            + ANNOTATION_TABLE
            + " ( "
            + _ID
            + " integer primary key autoincrement ,"
            + DOC_ID
            + " text ,"
            + ANNOTAION_DATA
            + " text);";


    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(gpsTableSql);
        db.execSQL(sessLogsTableSql);
        db.execSQL(pairedDevicesTableSql);
        db.execSQL(silentTableSql);
        db.execSQL(annotationTableSql);
        System.out.println("creating...db");
    }

    /**
     * Only gps_details is dropped, so its rows are lost. The other tables already exist, and their
     * IF NOT EXISTS statements leave both their columns and their data unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        db.execSQL("DROP TABLE IF EXISTS " + GPS_TABLE);
        onCreate(db);
    }
}
