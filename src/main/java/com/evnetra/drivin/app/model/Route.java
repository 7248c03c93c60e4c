/*
 * Holds a route: identifiers, totals for items, orders, addresses, distance and time, a start time
 * string, four float figures, a code, a list of Address entries, started and finished flags and
 * vehicle data. Jackson binds each field to the snake_case key named in the @JsonProperty on its
 * getter and setter, and it skips unknown keys. The parcel constructor and writeToParcel must keep
 * one fixed field order, which is not the order the fields are declared in this class.
 */
package com.evnetra.drivin.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Route implements Parcelable, Serializable {
    /**
     * The JSON key is spelled result_sumary_id; if the spelling here changes, the incoming value
     * no longer binds and the field stays 0.
     */
    @JsonProperty("result_sumary_id")
    public int getResult_sumary_id() {
        return mResult_sumary_id;
    }

    @JsonProperty("result_sumary_id")
    public void setResult_sumary_id(int result_sumary_id) {
        this.mResult_sumary_id = result_sumary_id;
    }

    /**
     * mId and mDescription can also be set through the two-argument constructor.
     */
    private int mId;
    private int mResult_sumary_id;

    @JsonProperty("vehicle_has_detail_id")
    public int getVehicle_has_detail_id() {
        return mVehicle_has_detail_id;
    }

    @JsonProperty("vehicle_has_detail_id")
    public void setVehicle_has_detail_id(int vehicle_has_detail_id) {
        this.mVehicle_has_detail_id = vehicle_has_detail_id;
    }

    private int mVehicle_has_detail_id;
    private String mDescription;
    private int mCluster;

    @JsonProperty("cluster")
    public int getCluster() {
        return mCluster;
    }

    @JsonProperty("cluster")
    public void setCluster(int cluster) {
        this.mCluster = cluster;
    }

    private int mTotal_items;

    @JsonProperty("total_items")
    public int getTotal_items() {
        return mTotal_items;
    }

    @JsonProperty("total_items")
    public void setTotal_items(int total_items) {
        this.mTotal_items = total_items;
    }

    private int mTotal_orders;

    @JsonProperty("total_orders")
    public int getTotal_orders() {
        return mTotal_orders;
    }

    @JsonProperty("total_orders")
    public void setTotal_orders(int total_orders) {
        this.mTotal_orders = total_orders;
    }

    private int mTotal_addresses;

    @JsonProperty("total_addresses")
    public int getTotal_addresses() {
        return mTotal_addresses;
    }

    @JsonProperty("total_addresses")
    public void setTotal_addresses(int total_addresses) {
        this.mTotal_addresses = total_addresses;
    }

    /**
     * The distance and time totals are ints, and nothing here states or converts their units.
     */
    private int mTotal_distance;

    @JsonProperty("total_distance")
    public int getTotal_distance() {
        return mTotal_distance;
    }

    @JsonProperty("total_distance")
    public void setTotal_distance(int total_distance) {
        this.mTotal_distance = total_distance;
    }

    private int mTotal_time;

    @JsonProperty("total_time")
    public int getTotal_time() {
        return mTotal_time;
    }

    @JsonProperty("total_time")
    public void setTotal_time(int total_time) {
        this.mTotal_time = total_time;
    }

    /**
     * The start time is kept as a raw string; nothing here parses or validates it.
     */
    private String mStart_time;

    @JsonProperty("start_time")
    public String getStart_time() {
        return mStart_time;
    }

    @JsonProperty("start_time")
    public void setStart_time(String start_time) {
        this.mStart_time = start_time;
    }

    /**
     * The load factors and the units sum are 32-bit floats in memory and in parcels. JSON numbers
     * with more precision are rounded when they are parsed.
     */
    private float mLoad_factor_1;

    @JsonProperty("load_factor_1")
    public float getLoad_factor_1() {
        return mLoad_factor_1;
    }

    @JsonProperty("load_factor_1")
    public void setLoad_factor_1(float load_factor_1) {
        this.mLoad_factor_1 = load_factor_1;
    }

    private float mSumUnits1;

    @JsonProperty("sum_units_1")
    public float getSumUnits1() {
        return mSumUnits1;
    }

    @JsonProperty("sum_units_1")
    public void setSumUnits1(float sumUnits1) {
        this.mSumUnits1 = sumUnits1;
    }

    private float mLoad_factor_2;

    @JsonProperty("load_factor_2")
    public float getLoad_factor_2() {
        return mLoad_factor_2;
    }

    @JsonProperty("load_factor_2")
    public void setLoad_factor_2(float load_factor_2) {
        this.mLoad_factor_2 = load_factor_2;
    }

    private float mLoad_factor_3;

    @JsonProperty("load_factor_3")
    public float getLoad_factor_3() {
        return mLoad_factor_3;
    }

    @JsonProperty("load_factor_3")
    public void setLoad_factor_3(float load_factor_3) {
        this.mLoad_factor_3 = load_factor_3;
    }

    private int mBeetrack_route_id;

    @JsonProperty("beetrack_route_id")
    public int getBeetrack_route_id() {
        return mBeetrack_route_id;
    }

    @JsonProperty("beetrack_route_id")
    public void setBeetrack_route_id(int beetrack_route_id) {
        this.mBeetrack_route_id = beetrack_route_id;
    }

    private int mBeetrack_status;

    @JsonProperty("beetrack_status")
    public int getBeetrack_status() {
        return mBeetrack_status;
    }

    @JsonProperty("beetrack_status")
    public void setBeetrack_status(int beetrack_status) {
        this.mBeetrack_status = beetrack_status;
    }

    private String mCode;
    /**
     * Stays null until setAddresses or JSON supplies a list. getAddresses hands back this same
     * instance, so a caller's changes to the list show in the route.
     */
    private ArrayList<Address> mAddresses;
    private AppSettings mAppSettings;
    /**
     * The started and finished flags are independent; nothing here stops both from being true or
     * both from being false.
     */
    private boolean mIsFinished;
    private boolean mIsStarted;
    /**
     * The vehicle fields lack the m prefix but are handled like the others in both JSON and
     * parcels.
     */
    private String vehicle_code;
    private int vehicle_id;

    /**
     * Jackson uses this no-argument constructor before it calls the setters.
     */
    public Route() {
    }

    /**
     * Sets only the id and the description; every other field keeps its default of 0, 0.0f, false
     * or null.
     */
    public Route(int id, String description) {
        this.mId = id;
        this.mDescription = description;
    }

    /**
     * Reads the fields in writeToParcel's order: id, description, the ints from the summary id
     * through the total time, the start time, the four floats, the two ints that follow them, the
     * code, the address list, the two flags and the vehicle code and id. A change in this order
     * shifts every later value.
     */
    public Route(Parcel in) {
        mId = in.readInt();
        mDescription = in.readString();
        mResult_sumary_id = in.readInt();
        mVehicle_has_detail_id = in.readInt();
        mCluster = in.readInt();
        mTotal_items = in.readInt();
        mTotal_orders = in.readInt();
        mTotal_addresses = in.readInt();
        mTotal_distance = in.readInt();
        mTotal_time = in.readInt();
        mStart_time = in.readString();
        mLoad_factor_1 = in.readFloat();
        mSumUnits1 = in.readFloat();
        mLoad_factor_2 = in.readFloat();
        mLoad_factor_3 = in.readFloat();
        mBeetrack_route_id = in.readInt();
        mBeetrack_status = in.readInt();
        mCode = in.readString();
        // The Address class loader lets readArrayList resolve the typed elements that writeList
        // stored; a list written as null reads back as null.
        mAddresses = in.readArrayList(Address.class.getClassLoader());
        // Each flag is one byte, and any nonzero value means true.
        mIsFinished = in.readByte() != 0;
        mIsStarted = in.readByte() != 0;
        vehicle_code = in.readString();
        vehicle_id = in.readInt();
    }

    @JsonProperty("id")
    public int getId() {
        return mId;
    }

    @JsonProperty("id")
    public void setId(int id) {
        this.mId = id;
    }

    @JsonProperty("description")
    public String getDescription() {
        return mDescription;
    }

    @JsonProperty("description")
    public void setDescription(String description) {
        this.mDescription = description;
    }

    @JsonProperty("code")
    public String getCode() {
        return mCode;
    }

    @JsonProperty("code")
    public void setCode(String code) {
        this.mCode = code;
    }

    /**
     * Returns the stored list itself, not a copy, or null if none was set.
     */
    @JsonProperty("addresses")
    public ArrayList<Address> getAddresses() {
        return mAddresses;
    }

    @JsonProperty("addresses")
    public void setAddresses(ArrayList<Address> addresses) {
        this.mAddresses = addresses;
    }

    @JsonProperty("is_finished")
    public void setIsFinished(boolean mIsFinished) {
        this.mIsFinished = mIsFinished;
    }

    @JsonProperty("is_finished")
    public boolean getIsFinished() {
        return mIsFinished;
    }

    @JsonProperty("is_started")
    public void setIsStarted(boolean mIsStarted) {
        this.mIsStarted = mIsStarted;
    }

    @JsonProperty("is_started")
    public boolean getIsStarted() {
        return mIsStarted;
    }

    @JsonProperty("vehicle_code")
    public String getVehicle_code() {
        return vehicle_code;
    }

    @JsonProperty("vehicle_code")
    public void setVehicle_code(String vehicle_code) {
        this.vehicle_code = vehicle_code;
    }

    @JsonProperty("vehicle_id")
    public int getVehicle_id() {
        return vehicle_id;
    }

    @JsonProperty("vehicle_id")
    public void setVehicle_id(int vehicle_id) {
        this.vehicle_id = vehicle_id;
    }

    /**
     * 0 means the parcel contents hold no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Any field added to the class must be written here and read in the Parcel constructor at the
     * same position, or every later read gets the wrong value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mDescription);
        dest.writeInt(mResult_sumary_id);
        dest.writeInt(mVehicle_has_detail_id);
        dest.writeInt(mCluster);
        dest.writeInt(mTotal_items);
        dest.writeInt(mTotal_orders);
        dest.writeInt(mTotal_addresses);
        dest.writeInt(mTotal_distance);
        dest.writeInt(mTotal_time);
        dest.writeString(mStart_time);
        dest.writeFloat(mLoad_factor_1);
        dest.writeFloat(mSumUnits1);
        dest.writeFloat(mLoad_factor_2);
        dest.writeFloat(mLoad_factor_3);
        dest.writeInt(mBeetrack_route_id);
        dest.writeInt(mBeetrack_status);
        dest.writeString(mCode);
        // writeList stores each element with writeValue, so every Address must be of a type Parcel
        // can write; an unsupported element makes the write throw at runtime.
        dest.writeList(mAddresses);
        dest.writeByte((byte) (mIsFinished ? 1 : 0));
        dest.writeByte((byte) (mIsStarted ? 1 : 0));
        dest.writeString(vehicle_code);
        dest.writeInt(vehicle_id);
    }

    /**
     * Android looks up this static field by name to rebuild routes from parcels; newArray only
     * allocates an empty array of the requested size.
     */
    public static final Creator<Route> CREATOR = new Creator<Route>() {
        @Override
        public Route createFromParcel(Parcel in) {
            return new Route(in);
        }

        @Override
        public Route[] newArray(int size) {
            return new Route[size];
        }
    };
}
