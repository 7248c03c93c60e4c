/*
 * Represents one event on a route: its type, time, duration, optional position and address
 * scenario id. It is read from the "event" table by getInstanceFromCursor and written back by
 * getContentValues. The annotated getters and setters map it to and from JSON, and unknown JSON
 * fields are ignored. It is also passed between Android components as a Parcelable, but only the
 * event type, timestamp, duration, coordinates and address scenario id go into a parcel, so the
 * id, organization id and route id come back as their defaults.
 */
package com.evnetra.drivin.app.model.entities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DrivinEvent implements Parcelable, Serializable, Entity {
    /**
     * Null for an event that has not been stored; getContentValues then leaves out "_id" so the
     * database assigns one.
     */
    private Integer mId;
    private int mOrganizationId;
    private int mRouteId;
    private int mEventTypeId;
    private String mTimestamp;
    private int mDuration;
    /**
     * Boxed so that a missing position can be held as null and written to the table as SQL NULL.
     */
    private Double mLat;
    private Double mLng;
    private int addressScenarioId;


    /**
     * Lets Jackson create an empty instance before it applies the JsonProperty setters.
     */
    public DrivinEvent() {
    }

    public DrivinEvent(int organizationId, int routeId, int eventTypeId, String timestamp, int duration, double pLat, double pLng, int pAddressScenarioId) {
        mOrganizationId = organizationId;
        mRouteId = routeId;
        mEventTypeId = eventTypeId;
        mTimestamp = timestamp;
        mDuration = duration;
        mLat = pLat;
        mLng = pLng;
        addressScenarioId = pAddressScenarioId;

    }

    public DrivinEvent(Integer id, int organizationId, int routeId, int eventTypeId, String timestamp, int duration, double pLat, double pLng, int pAddressScenarioId) {
        this(organizationId, routeId, eventTypeId, timestamp, duration, pLat, pLng, pAddressScenarioId);
        mId = id;
    }

    /**
     * Reads the values in exactly the order writeToParcel writes them. Changing one order without
     * the other shifts every later value into the wrong field.
     */
    public DrivinEvent(Parcel in) {
        mEventTypeId = in.readInt();
        mTimestamp = in.readString();
        mDuration = in.readInt();
        mLat = (Double) in.readValue(Double.class.getClassLoader());
        mLng = (Double) in.readValue(Double.class.getClassLoader());
        addressScenarioId = in.readInt();
    }

    public static DrivinEvent getInstanceFromCursor(Context context, Cursor cursor) {
        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        int organizationId = cursor.getInt(cursor.getColumnIndex("organization_id"));
        int routeId = cursor.getInt(cursor.getColumnIndex("route_id"));

        // A coordinate is read only when its column is not NULL, so a stored NULL stays null
        // instead of becoming 0.0.
        Double lat = null;
        if (!cursor.isNull(cursor.getColumnIndex("lat"))) {
            lat = cursor.getDouble(cursor.getColumnIndex("lat"));
        }
        Double lng = null;
        if (!cursor.isNull(cursor.getColumnIndex("lng"))) {
            lng = cursor.getDouble(cursor.getColumnIndex("lng"));
        }
        int duration = cursor.getInt(cursor.getColumnIndex("duration"));
        int eventTypeId = cursor.getInt(cursor.getColumnIndex("event_type"));

        String timestamp = cursor.getString(cursor.getColumnIndex("timestamp"));
        int pAddressScenarioId = cursor.getInt(cursor.getColumnIndex("address_scenario_id"));
        // The constructor accepts only primitive doubles, so the coordinates read above, which may
        // be null, overwrite the ones it sets.
        DrivinEvent drivinEvent = new DrivinEvent(id, organizationId, routeId, eventTypeId, timestamp, duration, 0, 0, pAddressScenarioId);
        drivinEvent.mLat = lat;
        drivinEvent.mLng = lng;

        return drivinEvent;
    }

    @JsonIgnore
    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();

        if (mId != null) {
            values.put("_id", mId);
        }

        values.put("organization_id", mOrganizationId);
        values.put("route_id", mRouteId);

        // A null coordinate is written with putNull, which makes an update clear the column rather
        // than leave it unchanged.
        if(mLat == null) {
            values.putNull("lat");
        } else {
            values.put("lat", mLat);
        }

        if(mLng == null) {
            values.putNull("lng");
        } else {
            values.put("lng", mLng);
        }

        values.put("timestamp", mTimestamp);

        values.put("duration", mDuration);
        values.put("event_type", mEventTypeId);
        // An address scenario id of 0 is stored as SQL NULL, so the table never holds 0 in this
        // column.
        if(addressScenarioId==0){
            values.putNull("address_scenario_id");
        }else{
            values.put("address_scenario_id", addressScenarioId);
        }


        return values;
    }

    @JsonIgnore
    public Integer getId() {
        return mId;
    }

    /**
     * Returns the primitive route id boxed. Like the id, it is left out of JSON.
     */
    @JsonIgnore
    public Integer getRouteId() {
        return mRouteId;
    }

    @JsonProperty("event_type_id")
    public Integer getEventTypeId() {
        return mEventTypeId;
    }

    @JsonProperty("datetime")
    public String getTimestamp() {
        return mTimestamp;
    }

    @JsonProperty("duration")
    public Integer getDuration() {
        return mDuration;
    }

    @JsonProperty("lat")
    public Double getLat() {
        return mLat;
    }

    @JsonProperty("lng")
    public Double getLng() {
        return mLng;
    }

    /**
     * The setters use the same JSON names as the getters, so an event is read back from the same
     * keys it is written with.
     */
    @JsonProperty("event_type_id")
    public void setEventType(int pEventType) {
        mEventTypeId = pEventType;
    }

    @JsonProperty("datetime")
    public void setTimestamp(String pTimestamp) {
        mTimestamp = pTimestamp;
    }

    @JsonProperty("duration")
    public void setDuration(int pDuration) {
        mDuration = pDuration;
    }

    @JsonProperty("lat")
    public void setLat(double pLatitude) {
        mLat = pLatitude;
    }

    @JsonProperty("lng")
    public void setLng(double pLongitude) {
        mLng = pLongitude;
    }
    @JsonProperty("address_scenario_id")
    public int getAddressScenarioId() {
        return addressScenarioId;
    }
    @JsonProperty("address_scenario_id")
    public void setAddressScenarioId(int addressScenarioId) {
        this.addressScenarioId = addressScenarioId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mEventTypeId);
        dest.writeString(mTimestamp);
        dest.writeInt(mDuration);
        dest.writeValue(mLat);
        dest.writeValue(mLng);
        dest.writeInt(addressScenarioId);
    }

    /**
     * Required by Parcelable to rebuild single events and arrays of events from a parcel.
     */
    public static final Creator<DrivinEvent> CREATOR = new Creator<DrivinEvent>() {
        @Override
        public DrivinEvent createFromParcel(Parcel in) {
            return new DrivinEvent(in);
        }

        @Override
        public DrivinEvent[] newArray(int size) {
            return new DrivinEvent[size];
        }
    };

    @JsonIgnore
    @Override
    public String getTable() {
        return "event";
    }
}
