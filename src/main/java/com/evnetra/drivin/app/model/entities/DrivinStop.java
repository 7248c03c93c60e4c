/*
 * Moves a vehicle stop between a stop cursor row, ContentValues for that table, and the JSON
 * Jackson builds from the annotated getters. getInstanceFromCursor reads nullable columns through
 * getInteger and getDouble. It turns the id text into lists with splitIds and the events text into
 * EventsTime objects with readEvents, then restores _id. getContentValues reverses each step with
 * TextUtils.join and the shared ObjectMapper. Setters let other code fill or adjust a stop before
 * it is written. The initial geo-center location lives only in memory, since neither the columns
 * nor the JSON include it.
 */
package com.evnetra.drivin.app.model.entities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.text.TextUtils;

import com.evnetra.drivin.app.model.provider.DrivinContract.STOP_COLUMNS;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A stop of the vehicle, found by StopDetector or saved by hand when an address is closed, kept in
 * the stop table until the sync adapter sends it. The start is in seconds and the duration in
 * minutes. Address scenario and order ids are stored as comma-separated text, the time events as
 * JSON. _id, organization and route are never part of the JSON; the route goes in the URL.
 */
public class DrivinStop implements Entity {

    /**
     * Type values for a stop. mType is plain text, so any other string is also stored and sent as
     * given.
     */
    public static final String UNKNOWN_STOP = "unknown";
    public static final String PLANNED_STOP = "planned";
    public static final String WAREHOUSE_STOP = "warehouse";

    /**
     * One mapper shared by readEvents and getContentValues, turning the events list into the
     * EVENTS column text and back; a configured ObjectMapper may be shared across threads.
     */
    private static final ObjectMapper sMapper = new ObjectMapper();

    /**
     * Null until the stop is read from a cursor; only then does getContentValues write _id.
     */
    private Integer mId;
    /**
     * Boxed so a missing organization or route stays null; getInteger keeps it null on the way
     * back from the cursor.
     */
    private Integer mOrganizationId;
    private Integer mRouteId;
    private int mStopId;
    private Double mLatitude;
    private Double mLongitude;
    /**
     * Boxed so an unset duration stays null through the column round trip, via getDouble.
     */
    private Double mDuration;
    private double mStartTimestamp;
    /**
     * These lists start empty so a stop made with the no-argument constructor can be saved. The
     * full constructor may still set them to null, which getContentValues handles.
     */
    private ArrayList<Integer> mAddressScenariosIds = new ArrayList<>();
    private ArrayList<Integer> mOrdersIds = new ArrayList<>();
    private boolean mIsFinalStop;
    private ArrayList<EventsTime> mEventsTimeArrayList = new ArrayList<>();
    private boolean mManual;
    private double mDistanceToPod;
    private boolean mDelete;
    private String mType;
    private boolean mPodStop;
    /**
     * Kept only in memory: no column holds it and its getter is hidden from the JSON, so a stop
     * read back from the cursor has it null.
     */
    private Location mInitialGeoCenterStopLocation;

    /**
     * For code that fills the stop through setters. The lists start empty, and the numbers start
     * at zero or null.
     */
    public DrivinStop() {
    }

    public DrivinStop(Integer organizationId, Integer routeId, int stopId, Double latitude, Double longitude,
                      Double duration, double startTimestamp, ArrayList<Integer> addressScenariosIds,
                      ArrayList<Integer> ordersIds, boolean isFinalStop, ArrayList<EventsTime> eventsTimeArrayList,
                      boolean manual, double distanceToPod, boolean delete, String type) {
        mOrganizationId = organizationId;
        mRouteId = routeId;
        mStopId = stopId;
        mLatitude = latitude;
        mLongitude = longitude;
        mDuration = duration;
        mStartTimestamp = startTimestamp;
        mAddressScenariosIds = addressScenariosIds;
        mOrdersIds = ordersIds;
        mIsFinalStop = isFinalStop;
        mEventsTimeArrayList = eventsTimeArrayList;
        mManual = manual;
        mDistanceToPod = distanceToPod;
        mDelete = delete;
        mType = type;
    }

    public static DrivinStop getInstanceFromCursor(Context context, Cursor cursor) {
        // Arguments follow the constructor's order. Latitude, longitude and duration are
        // neighbouring Doubles, and the two id texts are neighbouring Strings, so a swap would
        // still compile.
        DrivinStop stop = new DrivinStop(
                getInteger(cursor, STOP_COLUMNS.ORGANIZATION_ID),
                getInteger(cursor, STOP_COLUMNS.ROUTE_ID),
                cursor.getInt(cursor.getColumnIndex(STOP_COLUMNS.STOP_ID)),
                getDouble(cursor, STOP_COLUMNS.LATITUDE),
                getDouble(cursor, STOP_COLUMNS.LONGITUDE),
                getDouble(cursor, STOP_COLUMNS.DURATION),
                cursor.getDouble(cursor.getColumnIndex(STOP_COLUMNS.TIMESTAMP)),
                splitIds(cursor.getString(cursor.getColumnIndex(STOP_COLUMNS.ADDRESS_SCENARIO_ID))),
                splitIds(cursor.getString(cursor.getColumnIndex(STOP_COLUMNS.ORDER_ID))),
                cursor.getInt(cursor.getColumnIndex(STOP_COLUMNS.IS_FINAL_STOP)) == 1,
                readEvents(cursor.getString(cursor.getColumnIndex(STOP_COLUMNS.EVENTS))),
                cursor.getInt(cursor.getColumnIndex(STOP_COLUMNS.MANUAL)) == 1,
                cursor.getDouble(cursor.getColumnIndex(STOP_COLUMNS.DISTANCETOPOD)),
                cursor.getInt(cursor.getColumnIndex(STOP_COLUMNS.DELETE)) == 1,
                cursor.getString(cursor.getColumnIndex(STOP_COLUMNS.TYPE)));
        // The constructor has no id parameter, so _id is restored here for getContentValues to
        // write back.
        stop.mId = cursor.getInt(cursor.getColumnIndex("_id"));
        return stop;
    }

    /**
     * Returns null for a NULL column, where getInt alone would yield a number, so a missing id is
     * not mistaken for a real one.
     */
    private static Integer getInteger(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return cursor.isNull(index) ? null : cursor.getInt(index);
    }

    /**
     * Works like getInteger for doubles, so an unset coordinate or duration stays null instead of
     * becoming a number.
     */
    private static Double getDouble(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return cursor.isNull(index) ? null : cursor.getDouble(index);
    }

    /**
     * Parses the text that getContentValues wrote with TextUtils.join. For example, "12,34" gives
     * [12, 34], and null or empty text gives an empty list, so a null list saved as NULL comes
     * back empty. A part that is not a number makes Integer.valueOf throw NumberFormatException.
     */
    private static ArrayList<Integer> splitIds(String text) {
        ArrayList<Integer> ids = new ArrayList<>();
        if (!TextUtils.isEmpty(text)) {
            for (String id : text.split(",")) {
                ids.add(Integer.valueOf(id));
            }
        }
        return ids;
    }

    /**
     * A null or empty column, and any text Jackson cannot parse, both yield an empty list. A
     * damaged events value therefore loses its events without failing the whole read.
     */
    private static ArrayList<EventsTime> readEvents(String json) {
        if (TextUtils.isEmpty(json)) {
            return new ArrayList<>();
        }
        try {
            // The anonymous TypeReference keeps the element type, so Jackson builds EventsTime
            // objects instead of maps.
            return sMapper.readValue(json, new TypeReference<ArrayList<EventsTime>>() {});
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }

    @JsonIgnore
    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();

        // Stops made in memory carry no id, so _id is put only for stops read back.
        if (mId != null) {
            values.put("_id", mId);
        }

        values.put(STOP_COLUMNS.ORGANIZATION_ID, mOrganizationId);
        values.put(STOP_COLUMNS.ROUTE_ID, mRouteId);
        values.put(STOP_COLUMNS.STOP_ID, mStopId);
        values.put(STOP_COLUMNS.LATITUDE, mLatitude);
        values.put(STOP_COLUMNS.LONGITUDE, mLongitude);
        values.put(STOP_COLUMNS.TIMESTAMP, mStartTimestamp);
        values.put(STOP_COLUMNS.DURATION, mDuration);
        // Lists become comma-separated text. For example, [12, 34] becomes "12,34" and an empty
        // list becomes empty text, which splitIds reads back as an empty list.
        values.put(STOP_COLUMNS.ADDRESS_SCENARIO_ID, mAddressScenariosIds == null ? null : TextUtils.join(",", mAddressScenariosIds));
        values.put(STOP_COLUMNS.ORDER_ID, mOrdersIds == null ? null : TextUtils.join(",", mOrdersIds));
        // Booleans are stored as 1 or 0 and are read back as true only for 1.
        values.put(STOP_COLUMNS.IS_FINAL_STOP, mIsFinalStop ? 1 : 0);
        // A serialization failure stores NULL instead of breaking the whole row, and readEvents
        // later reads NULL as an empty list.
        try {
            values.put(STOP_COLUMNS.EVENTS, mEventsTimeArrayList == null ? null : sMapper.writeValueAsString(mEventsTimeArrayList));
        } catch (IOException e) {
            values.putNull(STOP_COLUMNS.EVENTS);
        }
        values.put(STOP_COLUMNS.MANUAL, mManual ? 1 : 0);
        values.put(STOP_COLUMNS.DISTANCETOPOD, mDistanceToPod);
        values.put(STOP_COLUMNS.DELETE, mDelete ? 1 : 0);
        values.put(STOP_COLUMNS.TYPE, mType);

        return values;
    }

    @JsonIgnore
    public Integer getId() {
        return mId;
    }

    @JsonIgnore
    public Integer getOrganizationId() {
        return mOrganizationId;
    }

    public void setOrganizationId(Integer organizationId) {
        mOrganizationId = organizationId;
    }

    @JsonIgnore
    public Integer getRouteId() {
        return mRouteId;
    }

    public void setRouteId(Integer routeId) {
        mRouteId = routeId;
    }

    @JsonProperty("stop_id")
    public int getStopId() {
        return mStopId;
    }

    public void setStopId(int stopId) {
        mStopId = stopId;
    }

    @JsonProperty("lat")
    public Double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(Double latitude) {
        mLatitude = latitude;
    }

    @JsonProperty("lng")
    public Double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(Double longitude) {
        mLongitude = longitude;
    }

    /**
     * In minutes; null until the stop has been updated once.
     */
    @JsonProperty("duration")
    public Double getDuration() {
        return mDuration;
    }

    public void setDuration(Double duration) {
        mDuration = duration;
    }

    /**
     * In seconds since the epoch.
     */
    @JsonProperty("timestamp")
    public double getStartTimestamp() {
        return mStartTimestamp;
    }

    public void setStartTimestamp(double startTimestamp) {
        mStartTimestamp = startTimestamp;
    }

    @JsonProperty("address_scenario_ids")
    public ArrayList<Integer> getAddressScenariosIds() {
        return mAddressScenariosIds;
    }

    public void setAddressScenariosIds(ArrayList<Integer> addressScenariosIds) {
        mAddressScenariosIds = addressScenariosIds;
    }

    /**
     * There is no setter, so the order ids can only be set through the full constructor or by
     * changing the list this getter returns.
     */
    @JsonProperty("order_ids")
    public ArrayList<Integer> getOrdersIds() {
        return mOrdersIds;
    }

    @JsonProperty("is_final_stop")
    public boolean getIsFinalStop() {
        return mIsFinalStop;
    }

    public void setIsFinalStop(boolean isFinalStop) {
        mIsFinalStop = isFinalStop;
    }

    public void setmPodStop(boolean podStop) {
        mPodStop = podStop;
    }

    /**
     * Sent as events, using the same keys that EventsTime has in the EVENTS column.
     */
    @JsonProperty("events")
    public ArrayList<EventsTime> getmEventsTimeArrayList() {
        return mEventsTimeArrayList;
    }

    public void setEventsTimeArrayList(ArrayList<EventsTime> eventsTimeArrayList) {
        mEventsTimeArrayList = eventsTimeArrayList;
    }

    @JsonProperty("manual")
    public boolean getManual() {
        return mManual;
    }

    public void setManual(boolean manual) {
        mManual = manual;
    }

    @JsonProperty("distance_to_pod")
    public double getDistanceToPod() {
        return mDistanceToPod;
    }

    public void setDistanceToPod(double distanceToPod) {
        mDistanceToPod = distanceToPod;
    }

    /**
     * True on the copy StopDetector sends when a stop is merged into the previous one.
     */
    @JsonProperty("delete")
    public boolean getDelete() {
        return mDelete;
    }

    public void setDelete(boolean delete) {
        mDelete = delete;
    }

    @JsonProperty("type")
    public String getmType() {
        return mType;
    }

    public void setmType(String type) {
        mType = type;
    }

    /**
     * Builds a new Location with an empty provider name on each call. Latitude and longitude are
     * unboxed here, so both must be non-null.
     */
    @JsonIgnore
    public Location getLocation() {
        Location location = new Location("");
        location.setLatitude(mLatitude);
        location.setLongitude(mLongitude);
        return location;
    }

    @JsonIgnore
    public Location getmInitialGeoCenterStopLocation() {
        return mInitialGeoCenterStopLocation;
    }

    public void setmInitialGeoCenterStopLocation(Location initialGeoCenterStopLocation) {
        mInitialGeoCenterStopLocation = initialGeoCenterStopLocation;
    }

    @JsonIgnore
    @Override
    public String getTable() {
        return "stop";
    }

    /**
     * A time event of a stop at one address: RV (revisit), TWV (time window violation, minutes
     * late) or EST (extended service time, minutes over the planned time).
     */
    public static class EventsTime {
        /**
         * The same three keys are used for the EVENTS column text and for the stop's JSON, so
         * renaming one changes both.
         */
        private int mId_addressScenario;
        private String mType;
        private double mDuration;

        /**
         * Jackson needs this empty constructor to build each element in readEvents.
         */
        public EventsTime() {
        }

        @JsonProperty("address_scenario_id")
        public int getId_addressScenario() {
            return mId_addressScenario;
        }

        @JsonProperty("address_scenario_id")
        public void setId_addressScenario(int id_addressScenario) {
            mId_addressScenario = id_addressScenario;
        }

        @JsonProperty("type")
        public String getType() {
            return mType;
        }

        @JsonProperty("type")
        public void setType(String type) {
            mType = type;
        }

        @JsonProperty("duration")
        public double getDuration() {
            return mDuration;
        }

        @JsonProperty("duration")
        public void setDuration(double duration) {
            mDuration = duration;
        }
    }
}
