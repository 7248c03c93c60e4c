/*
 * Moves a hand-entered delivery between three forms: a cursor row, ContentValues for the delivery
 * table, and the JSON Jackson writes from the annotated getters. getInstanceFromCursor rebuilds
 * the object and then restores the row's _id. getContentValues writes the same columns back and
 * adds _id only once one is known. The table name comes from getTable. Jackson skips getTable,
 * getContentValues, getId and getRouteId because they carry @JsonIgnore.
 */
package com.evnetra.drivin.app.model.entities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.evnetra.drivin.app.model.provider.DrivinContract.DELIVERY_COLUMNS;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A delivery the driver added by hand, kept in the delivery table until it is sent and in the
 * session cache for the list. _id, organization and route are never part of the JSON; the route
 * goes in the URL.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DrivinDelivery implements Entity, Serializable {
    /**
     * Null for a delivery built by the constructor; it is set only when the object is read from a
     * cursor.
     */
    private Integer mId;
    private int mOrganizationId;
    /**
     * Boxed, but the constructor takes an int, so this field is never null.
     */
    private Integer mRouteId;
    private String mAddress;
    private String mClientName;
    private String mDescription;
    private String mTimestamp;
    /**
     * Both coordinates may be null, and null stays null through the cursor and ContentValues round
     * trip.
     */
    private Double mLat;
    private Double mLng;

    public DrivinDelivery(int organizationId, int routeId, String address, String clientName, String description, String timestamp, Double lat, Double lng) {
        mOrganizationId = organizationId;
        mRouteId = routeId;
        mAddress = address;
        mClientName = clientName;
        mDescription = description;
        mTimestamp = timestamp;
        mLat = lat;
        mLng = lng;
    }

    public static DrivinDelivery getInstanceFromCursor(Context context, Cursor cursor) {
        // Checked with isNull first because reading a NULL column as a double would yield a
        // number, which looks like a real coordinate; null keeps "no position" apart.
        Double lat = null;
        if (!cursor.isNull(cursor.getColumnIndex(DELIVERY_COLUMNS.LATITUDE))) {
            lat = cursor.getDouble(cursor.getColumnIndex(DELIVERY_COLUMNS.LATITUDE));
        }
        Double lng = null;
        if (!cursor.isNull(cursor.getColumnIndex(DELIVERY_COLUMNS.LONGITUDE))) {
            lng = cursor.getDouble(cursor.getColumnIndex(DELIVERY_COLUMNS.LONGITUDE));
        }
        // Arguments follow the constructor's parameter order. The four String columns sit side by
        // side, so swapping two would still compile and silently mix up address, client name,
        // description and timestamp.
        DrivinDelivery delivery = new DrivinDelivery(
                cursor.getInt(cursor.getColumnIndex(DELIVERY_COLUMNS.ORGANIZATION_ID)),
                cursor.getInt(cursor.getColumnIndex(DELIVERY_COLUMNS.ROUTE_ID)),
                cursor.getString(cursor.getColumnIndex(DELIVERY_COLUMNS.ADDRESS)),
                cursor.getString(cursor.getColumnIndex(DELIVERY_COLUMNS.CLIENT_NAME)),
                cursor.getString(cursor.getColumnIndex(DELIVERY_COLUMNS.DESCRIPTION)),
                cursor.getString(cursor.getColumnIndex(DELIVERY_COLUMNS.TIMESTAMP)),
                lat, lng);
        // The constructor has no id parameter, so _id is set afterwards to let getContentValues
        // write the row's key back.
        delivery.mId = cursor.getInt(cursor.getColumnIndex("_id"));
        return delivery;
    }

    @JsonIgnore
    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();

        // Left out while the id is null, so a delivery built in memory produces values without
        // _id.
        if (mId != null) {
            values.put("_id", mId);
        }

        values.put(DELIVERY_COLUMNS.ORGANIZATION_ID, mOrganizationId);
        values.put(DELIVERY_COLUMNS.ROUTE_ID, mRouteId);
        values.put(DELIVERY_COLUMNS.ADDRESS, mAddress);
        values.put(DELIVERY_COLUMNS.CLIENT_NAME, mClientName);
        values.put(DELIVERY_COLUMNS.DESCRIPTION, mDescription);
        values.put(DELIVERY_COLUMNS.TIMESTAMP, mTimestamp);
        values.put(DELIVERY_COLUMNS.LATITUDE, mLat);
        values.put(DELIVERY_COLUMNS.LONGITUDE, mLng);

        return values;
    }

    @JsonIgnore
    public Integer getId() {
        return mId;
    }

    @JsonIgnore
    public Integer getRouteId() {
        return mRouteId;
    }

    @JsonProperty("address")
    public String getAddress() {
        return mAddress;
    }

    @JsonProperty("client_name")
    public String getClientName() {
        return mClientName;
    }

    @JsonProperty("description")
    public String getDescription() {
        return mDescription;
    }

    /**
     * The JSON key is datetime, as for events, while the column is timestamp.
     */
    @JsonProperty("datetime")
    public String getTimestamp() {
        return mTimestamp;
    }

    @JsonProperty("lat")
    public Double getLat() {
        return mLat;
    }

    @JsonProperty("lng")
    public Double getLng() {
        return mLng;
    }

    @JsonIgnore
    @Override
    public String getTable() {
        return "delivery";
    }
}
