/*
 * Converts a track point between a historical cursor row and ContentValues. getInstanceFromCursor
 * reads the scenario, coordinates and timestamp and then restores _id. getContentValues writes the
 * same columns back and includes _id only when it is known. Only the coordinates have getters.
 */
package com.evnetra.drivin.app.model.entities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.evnetra.drivin.app.model.provider.DrivinContract.HISTORICAL_DATA_COLUMNS;

/**
 * One point of a scenario's driven track, kept in the historical table for the map. The timestamp
 * is the day key (yyyy_MM_dd) that deleteOldHistorical compares with today.
 */
public class DrivinHistoricalData implements Entity {
    /**
     * Null until the point is read from a cursor; the constructor never sets it.
     */
    private Integer mId;
    private int mScenarioId;
    private double mLatitude;
    private double mLongitude;
    private String mTimestamp;

    public DrivinHistoricalData(int scenarioId, double latitude, double longitude, String timestamp) {
        mScenarioId = scenarioId;
        mLatitude = latitude;
        mLongitude = longitude;
        mTimestamp = timestamp;
    }

    public static DrivinHistoricalData getInstanceFromCursor(Context context, Cursor cursor) {
        // Latitude and longitude are neighbouring doubles, so the arguments must stay in the
        // constructor's order or the two would be swapped without a compile error.
        DrivinHistoricalData data = new DrivinHistoricalData(
                cursor.getInt(cursor.getColumnIndex(HISTORICAL_DATA_COLUMNS.SCENARIO_ID)),
                cursor.getDouble(cursor.getColumnIndex(HISTORICAL_DATA_COLUMNS.LATITUDE)),
                cursor.getDouble(cursor.getColumnIndex(HISTORICAL_DATA_COLUMNS.LONGITUDE)),
                cursor.getString(cursor.getColumnIndex(HISTORICAL_DATA_COLUMNS.TIMESTAMP)));
        data.mId = cursor.getInt(cursor.getColumnIndex("_id"));
        return data;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();

        // Points built in memory have no id, so no _id is put for them.
        if (mId != null) {
            values.put("_id", mId);
        }

        values.put(HISTORICAL_DATA_COLUMNS.SCENARIO_ID, mScenarioId);
        values.put(HISTORICAL_DATA_COLUMNS.LATITUDE, mLatitude);
        values.put(HISTORICAL_DATA_COLUMNS.LONGITUDE, mLongitude);
        values.put(HISTORICAL_DATA_COLUMNS.TIMESTAMP, mTimestamp);

        return values;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    @Override
    public String getTable() {
        return "historical";
    }
}
