/*
 * An SQLite helper that creates and migrates the app's local store of location samples, sensor
 * readings, historical route points, proof-of-delivery records, events, deliveries, stops and
 * order statuses. It offers raw queries, deletes by id ceiling and a replace-on-conflict insert
 * over these tables. Callers share one instance obtained through getDatabase, and each method
 * opens the writable database through the helper. Query methods return open Cursors that the
 * caller must close. Stop, event and delivery rows are deleted up to a maximum _id, so a caller
 * that reads them and then deletes up to the largest _id it saw keeps any rows added in between.
 */
package com.evnetra.drivin.app.model.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.evnetra.drivin.app.model.entities.Entity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Database extends SQLiteOpenHelper {

    /**
     * Table names used by the queries. ORDEN is "orden" while onCreate creates "Orden"; SQLite
     * matches table names without regard to case, so both refer to the same table.
     */
    public interface TABLES {
        String LOCATION = "location";
        String ORDEN = "orden";
        String ACCEL = "accel";
        String ROTATION = "rotation";
        String HISTORICAL_DATA = "historical";
        String POD = "pod";
        String EVENT = "event";
        String DELIVERY = "delivery";
        String STOP = "stop";
    }

    public static final String DATABASE_NAME = "Drivin.sql";
    /**
     * Raising this value makes the helper run onUpgrade on existing installs. It must equal the
     * last upgrade_N step below.
     */
    private static final int DATABASE_VERSION = 16;
    /**
     * Volatile so that the double-checked locking in getDatabase publishes a fully constructed
     * instance to other threads.
     */
    private static volatile Database sDatabase;
    private static final Object lock = new Object();

    /**
     * The first test skips the lock once the instance exists, and the second test inside the lock
     * stops two threads from both constructing one. Only the context from the first call is used.
     */
    public static Database getDatabase(Context context) {
        if (sDatabase == null) {
            synchronized (lock) {
                if (sDatabase == null) {
                    sDatabase = new Database(context);
                }
            }
        }
        return sDatabase;
    }

    /**
     * SQLiteOpenHelper opens the file lazily, so onCreate or onUpgrade runs at the first
     * getWritableDatabase call, not here.
     */
    public Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Builds the full version-16 schema directly, including every column that later upgrades add,
     * so fresh installs never pass through onUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE location(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "organization_id INTEGER, vehicle_id INTEGER, route_id INTEGER, lat REAL, lng REAL, "
                + "accuracy REAL, speed REAL, acceleration REAL, heading REAL, "
                + "timestamp INTEGER, ntp INTEGER, active INTEGER, driving_confidence TEXT, battery_level TEXT, events TEXT, scenario_token TEXT " +
                ");");
        db.execSQL("CREATE TABLE Orden (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "orden_id INTEGER NOT NULL, orden_status_id INTEGER NOT NULL" +
                ");");
        db.execSQL("CREATE TABLE accel(_id INTEGER PRIMARY KEY AUTOINCREMENT,fleet_id INTEGER, x REAL, y REAL, z REAL, timestamp TEXT);");
        db.execSQL("CREATE TABLE rotation(_id INTEGER PRIMARY KEY AUTOINCREMENT,fleet_id INTEGER, x REAL, y REAL, z REAL, timestamp TEXT);");
        db.execSQL("CREATE TABLE historical(_id INTEGER PRIMARY KEY AUTOINCREMENT,scenario_id INTEGER, lat REAL, lng REAL, timestamp TEXT);");
        db.execSQL("CREATE TABLE pod(_id INTEGER PRIMARY KEY AUTOINCREMENT,scenario_id INTEGER, lat REAL, lng REAL, type INTEGER, object_id INTEGER, closed INTEGER, status_id INTEGER, images TEXT, comment TEXT, signature TEXT, timestamp TEXT);");
        db.execSQL("CREATE TABLE event(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "organization_id INTEGER, route_id INTEGER, event_type INTEGER, duration INTEGER, lat REAL, lng REAL, timestamp VARCHAR(19), address_scenario_id INTEGER "
                + ");");
        db.execSQL("CREATE TABLE delivery(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "organization_id INTEGER, route_id INTEGER, address VARCHAR(255), client_name VARCHAR(255), description VARCHAR(255), lat REAL, lng REAL, timestamp VARCHAR(19) "
                + ");");
        // Because event_type is UNIQUE, a second stop with the same event_type inserted through
        // insert's CONFLICT_REPLACE replaces the earlier row.
        db.execSQL("CREATE TABLE stop(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "organization_id INTEGER, route_id INTEGER, event_type INTEGER UNIQUE, lat REAL, lng REAL, timestamp VARCHAR(19), duration INTEGER, address_scenario_id VARCHAR(255), order_id VARCHAR(255), is_final_stop INTEGER , events TEXT, " +
                "manual INTEGER, distancetopod INTEGER, deletestop INTEGER ,typestop TEXT"
                + ");");

    }

    public Cursor getHistoricalRoute(int scenario_id) {
        SQLiteDatabase db = getWritableDatabase();
        String query = "SELECT * FROM " + TABLES.HISTORICAL_DATA
                + " WHERE scenario_id = " + String.valueOf(scenario_id) + " ;";
        return db.rawQuery(query, null);
    }

    public Cursor getLocations() {
        return getLocations(100);
    }

    /**
     * Returns the oldest rows first by _id, at most limit of them; the no-argument form uses 100.
     */
    public Cursor getLocations(int limit) {
        SQLiteDatabase db = getWritableDatabase();
        String query = "SELECT * FROM " + TABLES.LOCATION + " ORDER BY _id LIMIT " + limit + ";";
        return db.rawQuery(query, null);
    }

    public Cursor getEvents() {
        SQLiteDatabase db = getWritableDatabase();
        String query = "SELECT * FROM " + TABLES.EVENT + ";";
        return db.rawQuery(query, null);
    }

    public Cursor getStops() {
        SQLiteDatabase db = getWritableDatabase();
        String query = "SELECT * FROM " + TABLES.STOP + ";";
        return db.rawQuery(query, null);
    }

    public Cursor getDeliveries() {
        SQLiteDatabase db = getWritableDatabase();
        String query = "SELECT * FROM " + TABLES.DELIVERY + ";";
        return db.rawQuery(query, null);
    }

    /**
     * Removes every stop with _id at or below maxId and returns how many were removed. With maxId
     * 40, rows 1 to 40 go and row 41 stays.
     */
    public int deleteStops(int maxId) {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete(TABLES.STOP, "_id <= " + maxId, null);
    }

    public int deleteEvents(int maxId) {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete(TABLES.EVENT, "_id <= " + maxId, null);
    }

    public int deleteDeliveries(int maxId) {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete(TABLES.DELIVERY, "_id <= " + maxId, null);
    }

    public Cursor getPendingPOD() {
        SQLiteDatabase db = getWritableDatabase();
        String query = "SELECT * FROM " + TABLES.POD + " ;";
        return db.rawQuery(query, null);
    }

    /**
     * Keeps only rows whose timestamp text equals today's date formatted yyyy_MM_dd in the
     * device's default time zone. A row stamped with any other string, including a timestamp in
     * another format, is deleted.
     */
    public void deleteOldHistorical() {
        SQLiteDatabase db = getWritableDatabase();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd");
        String todaysdate = dateFormat.format(new Date());
        String query = "DELETE FROM " + TABLES.HISTORICAL_DATA
                + " WHERE timestamp <> '" + todaysdate + "' ;";
        try {
            db.execSQL(query);
        } catch (SQLiteException e) {
            // If the statement fails, for example because the historical table is missing, the
            // table is recreated with the onCreate schema and the error is logged as an Answers
            // custom event. The delete is not retried, which leaves the new table empty.
            db.execSQL("CREATE TABLE historical(_id INTEGER PRIMARY KEY AUTOINCREMENT,scenario_id INTEGER, lat REAL, lng REAL, timestamp TEXT);");
            Answers.getInstance().logCustom(new CustomEvent("Historical database does not exist")
                    .putCustomAttribute("description", e.getMessage()));
        }
    }

    public void deleteHistorical() {
        SQLiteDatabase db = getWritableDatabase();
        String query = "DELETE FROM " + TABLES.HISTORICAL_DATA + ";";
        try {
            db.execSQL(query);
        } catch (SQLiteException e) {
            // Same recovery as in deleteOldHistorical: recreate the table, then log the failure.
            db.execSQL("CREATE TABLE historical(_id INTEGER PRIMARY KEY AUTOINCREMENT,scenario_id INTEGER, lat REAL, lng REAL, timestamp TEXT);");
            Answers.getInstance().logCustom(new CustomEvent("Historical database does not exist")
                    .putCustomAttribute("description", e.getMessage()));
        }
    }

    /**
     * Steps run in sequence, each when the stored version is at or below the step before it.
     * Upgrading from 12 runs upgrade_13 to upgrade_16, and any version up to 9 runs all seven
     * steps.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion <= 9)
            upgrade_10(db);
        if (oldVersion <= 10)
            upgrade_11(db);
        if (oldVersion <= 11)
            upgrade_12(db);
        if (oldVersion <= 12)
            upgrade_13(db);
        if (oldVersion <= 13)
            upgrade_14(db);
        if (oldVersion <= 14)
            upgrade_15(db);
        if (oldVersion <= 15)
            upgrade_16(db);
    }

    public void upgrade_10(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE event(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "organization_id INTEGER, route_id INTEGER, event_type INTEGER, duration INTEGER, lat REAL, lng REAL, timestamp VARCHAR(19) "
                + ");");
    }

    public void upgrade_11(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE delivery(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "organization_id INTEGER, route_id INTEGER, address VARCHAR(255), client_name VARCHAR(255), description VARCHAR(255), lat REAL, lng REAL, timestamp VARCHAR(19) "
                + ");");
    }

    public void upgrade_12(SQLiteDatabase db) {
        // Creates stop with its base columns only. upgrade_13, upgrade_15 and upgrade_16 add
        // is_final_stop, events, manual, distancetopod, deletestop and typestop, so the full chain
        // ends with the same columns as onCreate.
        db.execSQL("CREATE TABLE stop(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "organization_id INTEGER, route_id INTEGER, event_type INTEGER UNIQUE, lat REAL, lng REAL, timestamp VARCHAR(19), duration INTEGER, address_scenario_id VARCHAR(255), order_id VARCHAR(255) "
                + ");");
    }

    public void upgrade_13(SQLiteDatabase db) {
        // Needs the stop table from upgrade_12 or onCreate. SQLite rejects the ALTER if the column
        // already exists.
        db.execSQL("ALTER TABLE " + TABLES.STOP + " ADD is_final_stop INTEGER;");
    }

    private void upgrade_14(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + TABLES.EVENT + " ADD address_scenario_id INTEGER;");
    }
    private void upgrade_15(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + TABLES.STOP + " ADD events TEXT;");
    }
    private void upgrade_16(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + TABLES.STOP + " ADD manual INTEGER;");
        db.execSQL("ALTER TABLE " + TABLES.STOP + " ADD distancetopod INTEGER;");
        db.execSQL("ALTER TABLE " + TABLES.STOP + " ADD deletestop INTEGER;");
        db.execSQL("ALTER TABLE " + TABLES.STOP + " ADD typestop TEXT;");
        // Adds scenario_token to location, the last column of that table in onCreate.
        db.execSQL("ALTER TABLE " + TABLES.LOCATION + " ADD scenario_token TEXT ");
    }

    /**
     * Inserts into the table the entity names, using its own column values. Under
     * CONFLICT_REPLACE, a row that clashes on the primary key or a UNIQUE column is deleted and
     * the new row inserted, and the returned row id is discarded.
     */
    public void insert(Entity entity) {
        SQLiteDatabase db = getWritableDatabase();
        db.insertWithOnConflict(entity.getTable(), null, entity.getContentValues(),
                SQLiteDatabase.CONFLICT_REPLACE);
    }
}
