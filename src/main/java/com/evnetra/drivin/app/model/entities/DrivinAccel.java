/*
 * Holds one accelerometer reading, made of x, y and z values with a fleet id and a timestamp, and
 * moves it between the SQLite "accel" table and JSON. A stored row comes in through the Cursor
 * constructor and goes back out through getContentValues, whose keys are the same column names the
 * constructor reads. Only the getters marked JsonProperty produce JSON fields, while the
 * table-facing members are excluded with JsonIgnore.
 */
package com.evnetra.drivin.app.model.entities;

import android.content.ContentValues;
import android.database.Cursor;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class DrivinAccel implements Entity {
    /**
     * Boxed so it can stay null for a reading built from raw values, which has no database key
     * yet.
     */
    private Integer mId;
    private int mFleetId;
    private String mTimestamp;

    private double mAccelX;
    private double mAccelY;
    private double mAccelZ;

    /**
     *
     * @param cursor Cursor
     */
    public DrivinAccel(Cursor cursor) {
        // Columns are looked up by name, so the query behind the cursor must select all six of
        // them.
        mId = cursor.getInt(cursor.getColumnIndex("_id"));
        mFleetId = cursor.getInt(cursor.getColumnIndex("fleet_id"));
        mAccelX = cursor.getDouble(cursor.getColumnIndex("x"));
        mAccelY = cursor.getDouble(cursor.getColumnIndex("y"));
        mAccelZ = cursor.getDouble(cursor.getColumnIndex("z"));
        mTimestamp = cursor.getString(cursor.getColumnIndex("timestamp"));
    }

    /**
     *
     * @param fleetId int Fleet ID
     * @param accelX double x axis value
     * @param accelY double y axis value
     * @param accelZ double z axis value
     * @param timestamp String timestamp
     */
    public DrivinAccel(int fleetId, double accelX, double accelY, double accelZ, String timestamp) {
        mFleetId = fleetId;
        mAccelX = accelX;
        mAccelY = accelY;
        mAccelZ = accelZ;
        mTimestamp = timestamp;
    }

    /**
     *
     * @return ContentValues content values of accel table
     */
    @Override
    @JsonIgnore
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();

        // "_id" is written only for a reading loaded from a row, so inserting a new reading leaves
        // the key to the database while a loaded one keeps its own.
        if (mId != null) {
            values.put("_id", mId);
        }

        values.put("fleet_id", mFleetId);
        values.put("x", mAccelX);
        values.put("y", mAccelY);
        values.put("z", mAccelZ);
        values.put("timestamp", mTimestamp);

        return values;
    }

    /**
     * Sent as "result_fleet_id", not under the "fleet_id" column name used in the table.
     */
    @JsonProperty("result_fleet_id")
    public int getFleetId() {
        return mFleetId;
    }

    @JsonProperty("x")
    public double getAccelX() {
        return mAccelX;
    }

    @JsonProperty("y")
    public double getAccelY() {
        return mAccelY;
    }

    @JsonProperty("z")
    public double getAccelZ() {
        return mAccelZ;
    }

    @JsonProperty("timestamp")
    public String getTimestamp() {
        return mTimestamp;
    }

    @Override
    @JsonIgnore
    public String getTable() {
        return "accel";
    }
}
