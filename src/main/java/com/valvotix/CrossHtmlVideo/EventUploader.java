/*
 * Stores and reads the app's local SQLite records: GPS fixes, session logs, paired BLE devices,
 * silent notifications and document annotations. Every method opens the database through
 * DatabaseHelper, runs one insert, delete or query, and then closes it, so callers never handle
 * the connection themselves. The db field holds the handle only between those steps. Table and
 * column names come from DatabaseHelper's constants, though some queries write the table names out
 * directly.
 */
package com.valvotix.CrossHtmlVideo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import timber.log.Timber;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EventUploader {


    private SQLiteDatabase db;
    private DatabaseHelper dbHelper;


    public EventUploader(Context context) {
        dbHelper = new DatabaseHelper(context);
    }

    /**
     * Formats the current local time in the device locale as "yyyy-MM-dd HH:mm:ss"; used for the
     * paired-device and session-log timestamps.
     */
    private String formatTimestamp() {
        SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return ft.format(new Date());
    }

    /**
     * Requires an earlier openDatabase call, because db is null until the first one.
     */
    public void close() {
        db.close();
    }

    /**
     * A null where clause deletes every row, and the logged number is the count removed.
     */
    public void deleteAllPairedDevices() {
        openDatabase();

        Timber.d("Deleted Paired devices: "+db.delete(DatabaseHelper.PAIRED_DEVICES, null, null));

        close();
    }

    /**
     * Returns every sess_logs row with the cursor moved to the first row. On an empty table
     * moveToFirst returns false and that result is ignored, so callers should check getCount.
     */
    public Cursor getSessionLogs()
    {
        openDatabase();
        String selectQuery = "SELECT * FROM  sess_logs" ;
        Cursor c = db.rawQuery(selectQuery, null);

        c.moveToFirst();
        close();
        return c;
    }

    public Cursor getPairedDevices()
    {
        openDatabase();
        String selectQuery = "SELECT * FROM  paired_devices" ;
        Cursor c = db.rawQuery(selectQuery, null);

        c.moveToFirst();
        close();
        return c;
    }


    /**
     * Reads all rows of the silent notification table with no filter, ordering or limit.
     */
    public Cursor getSilentNotifications()
    {
        openDatabase();

        Cursor c = db.query(false, DatabaseHelper.SILENT_TABLE, null,
				null, null, null, null, null, null);
		c.moveToFirst();
		close();
        return c;
    }
    /**
     * getWritableDatabase creates or upgrades the schema through DatabaseHelper on first use, so
     * the first call of any method may run onCreate or onUpgrade.
     */
    public void openDatabase() {
        db = dbHelper.getWritableDatabase();
    }


    /**
     * updated_time is written explicitly from formatTimestamp, so the column's CURRENT_TIMESTAMP
     * default is not used.
     */
    public void insertSessionLog(String doc_id, String logs) {

        System.out.println("before open db");

        openDatabase();
        System.out.println("after open db");

        ContentValues cValues = new ContentValues();

        cValues.put(DatabaseHelper.CONTENT_ID, doc_id);
        cValues.put(DatabaseHelper.LOGS, logs);
        cValues.put(DatabaseHelper.UPDATED_TIME, formatTimestamp());

        // insert returns the new row id, or -1 on failure; the value is only printed.
        long val= db.insert(DatabaseHelper.SESSION_LOGS, null, cValues);
        System.out.print("inserting done....."+val);
        close();

    }

    /**
     * doc_id is bound as a parameter. String.valueOf turns a null argument into the text "null",
     * which is then matched literally.
     */
    public Cursor getSessionLogsByContent(String doc_id)
    {
        openDatabase();
        String q="SELECT * FROM  sess_logs  WHERE content_id=?";
        Cursor c = db.rawQuery(q, new String[]{String.valueOf(doc_id)});

        c.moveToFirst();

        close();
        return c;
    }


    /**
     * Matches the device_name column; GattService passes a device address here and stores that
     * same address there. Any matching row, duplicates included, gives true.
     */
    public boolean isDevicePaired(String deviceName){

        boolean stat=false;
        openDatabase();
        String q="SELECT * FROM  paired_devices  WHERE device_name=?";
        Cursor c= db.rawQuery(q, new String[]{String.valueOf(deviceName)});
        if(c.getCount()>0)stat=true;
        close();
        return stat;

    }

    public boolean deleteAnnotation(String id) {

        long result = -1;
        openDatabase();
        result = db.delete(DatabaseHelper.ANNOTATION_TABLE,
                DatabaseHelper.DOC_ID + " = ? ", new String[]{id});
        Timber.d("deleting..." + result);
        close();
        if (result != -1)
            return true;
        else
            return false;
    }

    /** Keeps a silent push's data until the web app reads it. */
    public void insertSilentNotification(String silentData) {
        openDatabase();
        ContentValues cValues = new ContentValues();
        cValues.put(DatabaseHelper.SILENT_DATA, silentData);
        db.insert(DatabaseHelper.SILENT_TABLE, null, cValues);
        close();
    }

    /**
     * Removes the row whose _id equals the given text id; the count removed is only printed.
     */
    public void deleteSilentNotification(String id) {

        long result = -1;
        openDatabase();
        result = db.delete(DatabaseHelper.SILENT_TABLE,
                DatabaseHelper._ID + " = ? ", new String[]{id});
        System.out.println("deleting..." + result);
        close();

    }


    //	get annotation details
    public Cursor getAnnotations(String doc_id) {

        // Selects all annotation rows for one document by doc_id and logs the row count before
        // returning.
        openDatabase();
        Cursor c = db.query(false, DatabaseHelper.ANNOTATION_TABLE, null,
                DatabaseHelper.DOC_ID + " = ? ", new String[]{doc_id}, null, null, null, null);

        c.moveToFirst();
        Timber.i(":"+c.getCount());

        close();

        return c;
    }

    /**
     * Appends a row; nothing prevents several annotations for the same doc_id.
     */
    public void insertDocumentAnnotation(String doc_id, String annotationData) {

        System.out.println("before open db");

        openDatabase();
        System.out.println("after open db");

        ContentValues cValues = new ContentValues();

        cValues.put(DatabaseHelper.DOC_ID, doc_id);
        cValues.put(DatabaseHelper.ANNOTAION_DATA, annotationData);

        Timber.d("annotation inserting done....." + db.insert(DatabaseHelper.ANNOTATION_TABLE, null, cValues));
        close();

    }

    //	get GPS details
    public Cursor getGpsDetails(String userId, String serverId) {

        // A row is returned only when both userId and serverId match.
        openDatabase();
        Cursor c = db.query(false, DatabaseHelper.GPS_TABLE, null,
                "userId = ? and serverId = ? ", new String[]{userId, serverId}, null, null, null, null);

        c.moveToFirst();

        close();

        return c;
    }

    /**
     * created_at and updated_at receive the same formatted time, which replaces the updated_at
     * column default.
     */
    public void insertPairedDevice(String deviceName, String deviceType,String status) {


        Timber.d("insertDeviceData of Paired Device Ble");

        System.out.println("before open db");

        openDatabase();
        System.out.println("after open db");

        ContentValues cValues = new ContentValues();
        cValues.put(DatabaseHelper.DEVICE_NAME, deviceName);
        cValues.put(DatabaseHelper.DEVICE_TYPE, deviceType);
        cValues.put(DatabaseHelper.STATUS, status);
        cValues.put(DatabaseHelper.CREATED_AT, formatTimestamp());
        cValues.put(DatabaseHelper.UPDATED_AT, formatTimestamp());
        long value = db.insert(DatabaseHelper.PAIRED_DEVICES, null, cValues);

        close();

    }
    public void deleteGpsDetails(String id) {

        long result = -1;
        openDatabase();
        result = db.delete(DatabaseHelper.GPS_TABLE,
                DatabaseHelper._ID + " = ? ", new String[]{id});
        System.out.println("deleting..." + result);
        close();

    }

    /**
     * Every value is stored as text; dateTime is kept exactly as given, not formatted here.
     */
    public void insertGpsDetails(String lattiude, String longitude, String altitude, String dateTime, String userId, String serverId, String dataMode) {

        System.out.println("before open db");

        openDatabase();
        System.out.println("after open db");

        ContentValues cValues = new ContentValues();

        cValues.put(DatabaseHelper.USER_ID, userId);
        cValues.put(DatabaseHelper.LATITUDE, lattiude);
        cValues.put(DatabaseHelper.LONGITUDE, longitude);
        cValues.put(DatabaseHelper.ALTITUDE, altitude);
        cValues.put(DatabaseHelper.DATE_TIME, dateTime);
        cValues.put(DatabaseHelper.SERVER_ID, serverId);
        cValues.put(DatabaseHelper.DATA_MODE, dataMode);
        long value = db.insert(DatabaseHelper.GPS_TABLE, null, cValues);
        System.out.print("inserting done....." + value);
        close();

    }
}
