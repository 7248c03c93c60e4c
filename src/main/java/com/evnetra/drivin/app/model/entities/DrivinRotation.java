/*
 * Holds one rotation reading, made of x, y and z values with a fleet id and a timestamp, and
 * carries it between the SQLite "rotation" table and JSON. It has the same shape as the
 * accelerometer entity. The Cursor constructor reads the same columns that getContentValues
 * writes. Only the JsonProperty getters appear in JSON, and the fleet id is sent as
 * "result_fleet_id".
 */
package com.evnetra.drivin.app.model.entities;

import android.content.ContentValues;
import android.database.Cursor;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class DrivinRotation implements Entity {
    /**
     * Stays null for a reading built from raw values, so it has no key until the database assigns
     * one.
     */
    private Integer mId;
    private int mFleetId;
    private String mTimestamp;

    private double mRotationX;
    private double mRotationY;
    private double mRotationZ;

    /**
     *
     * @param cursor Cursor
     */
    public DrivinRotation(Cursor cursor) {
        // Every column is looked up by name, so the query behind the cursor must select all six.
        mId = cursor.getInt(cursor.getColumnIndex("_id"));
        mFleetId = cursor.getInt(cursor.getColumnIndex("fleet_id"));
        mRotationX = cursor.getDouble(cursor.getColumnIndex("x"));
        mRotationY = cursor.getDouble(cursor.getColumnIndex("y"));
        mRotationZ = cursor.getDouble(cursor.getColumnIndex("z"));
        mTimestamp = cursor.getString(cursor.getColumnIndex("timestamp"));
    }

    /**
     *
     * @param fleetId int Fleet ID
     * @param rotationX double x axis value
     * @param rotationY double y axis value
     * @param rotationZ double z axis value
     * @param timestamp String timestamp
     */
    public DrivinRotation(int fleetId, double rotationX, double rotationY, double rotationZ, String timestamp) {
        mFleetId = fleetId;
        mRotationX = rotationX;
        mRotationY = rotationY;
        mRotationZ = rotationZ;
        mTimestamp = timestamp;
    }

    /**
     *
     * @return ContentValues content values of rotation table
     */
    @Override
    @JsonIgnore
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();

        // Writing "_id" only for loaded readings keeps new inserts from carrying a key while
        // updates of stored rows keep theirs.
        if (mId != null) {
            values.put("_id", mId);
        }

        values.put("fleet_id", mFleetId);
        values.put("x", mRotationX);
        values.put("y", mRotationY);
        values.put("z", mRotationZ);
        values.put("timestamp", mTimestamp);

        return values;
    }

    /**
     * The JSON key differs from the "fleet_id" column name used in getContentValues.
     */
    @JsonProperty("result_fleet_id")
    public int getFleetId() {
        return mFleetId;
    }

    @JsonProperty("x")
    public double getRotationX() {
        return mRotationX;
    }

    @JsonProperty("y")
    public double getRotationY() {
        return mRotationY;
    }

    @JsonProperty("z")
    public double getRotationZ() {
        return mRotationZ;
    }

    @JsonProperty("timestamp")
    public String getTimestamp() {
        return mTimestamp;
    }

    /**
     * Excluded from JSON because it only tells the storage layer which table to use.
     */
    @Override
    @JsonIgnore
    public String getTable() {
        return "rotation";
    }
}
