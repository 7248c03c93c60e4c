/*
 * Moves one GPS fix between a location cursor row, ContentValues for that table, and the JSON
 * Jackson builds from the annotated getters. getInstanceFromCursor passes every column into the
 * long constructor and then restores _id. getContentValues writes the columns back and turns the
 * two flags into 1 or 0. @JsonIgnore keeps the id, the values and the table name out of the JSON.
 * Unlike the other ids, the route id may be null.
 */
package com.evnetra.drivin.app.model.entities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.evnetra.drivin.app.model.provider.DrivinContract.LOCATION_COLUMNS;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One tracked GPS fix of a vehicle, kept in the location table until the sync adapter sends it.
 * The JSON keys are the column names; the timestamp is epoch milliseconds, server time when ntp is
 * true and the fix's own time otherwise.
 */
public class DrivinLocation implements Entity {
    /**
     * Null until the fix is read from a cursor; no constructor argument sets it.
     */
    private Integer mId;
    private int mOrganizationId;
    private int mVehicleId;
    /**
     * Boxed so a fix recorded without a route keeps null both in memory and in the ROUTE_ID
     * column.
     */
    private Integer mRouteId;
    private double mLatitude;
    private double mLongitude;
    private float mAccuracy;
    private double mSpeed;
    private double mAcceleration;
    private float mHeading;
    private long mTimestamp;
    /**
     * Persisted in the SERVER_SYNCED column as 1 or 0, and read back as true only for 1.
     */
    private boolean mNtp;
    private boolean mActive;
    private String mActivityConfidence;
    private String mBatteryLevel;
    private String mEvents;
    private String mScenarioToken;

    public DrivinLocation(Context context, int organizationId, int vehicleId, Integer routeId, double latitude, double longitude,
                          float accuracy, double speed, double acceleration, float heading, long timestamp, boolean ntp,
                          boolean active, String activityConfidence, String batteryLevel, String events, String scenarioToken) {
        mOrganizationId = organizationId;
        mVehicleId = vehicleId;
        mRouteId = routeId;
        mLatitude = latitude;
        mLongitude = longitude;
        mAccuracy = accuracy;
        mSpeed = speed;
        mAcceleration = acceleration;
        mHeading = heading;
        mTimestamp = timestamp;
        mNtp = ntp;
        mActive = active;
        mActivityConfidence = activityConfidence;
        mBatteryLevel = batteryLevel;
        mEvents = events;
        mScenarioToken = scenarioToken;
    }

    public static DrivinLocation getInstanceFromCursor(Context context, Cursor cursor) {
        // Checked with isNull because getInt on a NULL column would yield a number and lose the
        // difference between "no route" and a real route id.
        Integer routeId = null;
        if (!cursor.isNull(cursor.getColumnIndex(LOCATION_COLUMNS.ROUTE_ID))) {
            routeId = cursor.getInt(cursor.getColumnIndex(LOCATION_COLUMNS.ROUTE_ID));
        }
        // Arguments must follow the constructor's parameter order. Latitude, longitude, speed and
        // acceleration are all doubles, accuracy and heading are both floats, and the last four
        // are Strings, so a swap would still compile. The flags compare with 1, so any other
        // stored number reads as false.
        DrivinLocation location = new DrivinLocation(context,
                cursor.getInt(cursor.getColumnIndex(LOCATION_COLUMNS.ORGANIZATION_ID)),
                cursor.getInt(cursor.getColumnIndex(LOCATION_COLUMNS.VEHICLE_ID)),
                routeId,
                cursor.getDouble(cursor.getColumnIndex(LOCATION_COLUMNS.LATITUDE)),
                cursor.getDouble(cursor.getColumnIndex(LOCATION_COLUMNS.LONGITUDE)),
                cursor.getFloat(cursor.getColumnIndex(LOCATION_COLUMNS.ACCURACY)),
                cursor.getDouble(cursor.getColumnIndex(LOCATION_COLUMNS.SPEED)),
                cursor.getDouble(cursor.getColumnIndex(LOCATION_COLUMNS.ACCELERATION)),
                cursor.getFloat(cursor.getColumnIndex(LOCATION_COLUMNS.HEADING)),
                cursor.getLong(cursor.getColumnIndex(LOCATION_COLUMNS.TIMESTAMP)),
                cursor.getInt(cursor.getColumnIndex(LOCATION_COLUMNS.SERVER_SYNCED)) == 1,
                cursor.getInt(cursor.getColumnIndex(LOCATION_COLUMNS.ACTIVE)) == 1,
                cursor.getString(cursor.getColumnIndex(LOCATION_COLUMNS.ACTIVITY_CONFIDENCE)),
                cursor.getString(cursor.getColumnIndex(LOCATION_COLUMNS.BATTERY_LEVEL)),
                cursor.getString(cursor.getColumnIndex(LOCATION_COLUMNS.EVENTS)),
                cursor.getString(cursor.getColumnIndex(LOCATION_COLUMNS.SCENARIO_TOKEN)));
        // Set after construction because the constructor has no id parameter; without it,
        // getContentValues would drop _id.
        location.mId = cursor.getInt(cursor.getColumnIndex("_id"));
        return location;
    }

    @JsonIgnore
    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();

        // A fix built in memory has no id, so its values carry no _id.
        if (mId != null) {
            values.put("_id", mId);
        }

        values.put(LOCATION_COLUMNS.ORGANIZATION_ID, mOrganizationId);
        values.put(LOCATION_COLUMNS.VEHICLE_ID, mVehicleId);
        values.put(LOCATION_COLUMNS.ROUTE_ID, mRouteId);
        values.put(LOCATION_COLUMNS.LATITUDE, mLatitude);
        values.put(LOCATION_COLUMNS.LONGITUDE, mLongitude);
        values.put(LOCATION_COLUMNS.ACCURACY, mAccuracy);
        values.put(LOCATION_COLUMNS.SPEED, mSpeed);
        values.put(LOCATION_COLUMNS.ACCELERATION, mAcceleration);
        values.put(LOCATION_COLUMNS.HEADING, mHeading);
        values.put(LOCATION_COLUMNS.TIMESTAMP, mTimestamp);
        // Booleans are stored as 1 or 0, the form getInstanceFromCursor compares against.
        values.put(LOCATION_COLUMNS.SERVER_SYNCED, mNtp ? 1 : 0);
        values.put(LOCATION_COLUMNS.ACTIVE, mActive ? 1 : 0);
        values.put(LOCATION_COLUMNS.ACTIVITY_CONFIDENCE, mActivityConfidence);
        values.put(LOCATION_COLUMNS.BATTERY_LEVEL, mBatteryLevel);
        values.put(LOCATION_COLUMNS.EVENTS, mEvents);
        values.put(LOCATION_COLUMNS.SCENARIO_TOKEN, mScenarioToken);

        return values;
    }

    /**
     * Only the table row uses the id; the JSON leaves it out.
     */
    @JsonIgnore
    public Integer getId() {
        return mId;
    }

    @JsonProperty("organization_id")
    public int getOrganizationId() {
        return mOrganizationId;
    }

    @JsonProperty("vehicle_id")
    public int getVehicleId() {
        return mVehicleId;
    }

    @JsonProperty("route_id")
    public Integer getRouteId() {
        return mRouteId;
    }

    @JsonProperty("lat")
    public double getLatitude() {
        return mLatitude;
    }

    @JsonProperty("lng")
    public double getLongitude() {
        return mLongitude;
    }

    @JsonProperty("accuracy")
    public float getAccuracy() {
        return mAccuracy;
    }

    @JsonProperty("speed")
    public double getSpeed() {
        return mSpeed;
    }

    @JsonProperty("acceleration")
    public double getAcceleration() {
        return mAcceleration;
    }

    @JsonProperty("heading")
    public float getHeading() {
        return mHeading;
    }

    @JsonProperty("timestamp")
    public long getTimestamp() {
        return mTimestamp;
    }

    /**
     * Sent as the ntp flag, although the column it is stored in is named SERVER_SYNCED.
     */
    @JsonProperty("ntp")
    public boolean getNtp() {
        return mNtp;
    }

    @JsonProperty("active")
    public boolean getActive() {
        return mActive;
    }

    /**
     * The JSON key is driving_confidence, while the field and the column speak of activity
     * confidence.
     */
    @JsonProperty("driving_confidence")
    public String getActivityConfidence() {
        return mActivityConfidence;
    }

    @JsonProperty("battery_level")
    public String getBatteryLevel() {
        return mBatteryLevel;
    }

    @JsonProperty("events")
    public String getEvents() {
        return mEvents;
    }

    @JsonProperty("scenario_token")
    public String getScenarioToken() {
        return mScenarioToken;
    }

    @JsonIgnore
    @Override
    public String getTable() {
        return "location";
    }
}
