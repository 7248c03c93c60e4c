/*
 * Holds one scenario record that Jackson builds from JSON and that is passed between Android
 * components as a Parcel or through Java serialization. Jackson binds each snake_case JSON key to
 * a getter and setter pair through @JsonProperty. The Parcel constructor and writeToParcel copy
 * every field in one fixed order that both must share. Three flags are stored as booleans but
 * written out as 1 or 0. isOldPlan compares the stored deploy date with today's local date.
 */
package com.evnetra.drivin.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Unknown JSON keys are skipped instead of failing deserialization, so the payload may carry extra
 * fields without breaking parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Scenario implements Parcelable, Serializable {

    private int mId;
    private int mScenario_state_id;
    private String mToken;
    private int mSchema_id;
    private int mDeposit_id;
    private String mDescription;
    /**
     * Start, end, deploy, created and updated times are kept as raw strings and never parsed or
     * validated here. isOldPlan only works as intended when mDeploy_date is exactly in yyyy-MM-dd
     * form.
     */
    private String mStart_time;
    private String mEnd_time;
    private String mDeploy_date;
    private boolean mReturn_trip;
    private String mMultiple_trips;
    private int mReload_time;
    private int mService_time;
    private String mMessage;
    private String mFleet_name;
    private String mPercentage;
    private int mReoptimization;
    private boolean mGrouped;
    private boolean mIs_simulation;
    private boolean mActive;
    private String mCreated_at;
    private String mUpdated_at;
    /**
     * These three values come last in the parcel layout, after the timestamps.
     */
    private boolean mIsFinished;
    private int mStopTime;
    private int mStopArea;

    /**
     * The no-argument constructor lets Jackson create the object before calling the setters. Every
     * field starts at 0, false or null.
     */
    public Scenario() {

    }

    /**
     * Builds a partial scenario with only the id and description set; every other field keeps its
     * default. Calling isOldPlan on such an object throws, because mDeploy_date is still null.
     */
    public Scenario(int id, String description) {
        mId = id;
        mDescription = description;
    }

    /**
     * Rebuilds a scenario from a parcel. Parcel values carry no names, so each read must sit at
     * the same position as the matching write in writeToParcel. A shifted order assigns values to
     * the wrong fields.
     */
    public Scenario(Parcel in) {
        this.mId = in.readInt();
        this.mScenario_state_id = in.readInt();
        this.mToken = in.readString();
        this.mSchema_id = in.readInt();
        this.mDeposit_id = in.readInt();
        this.mDescription = in.readString();
        this.mStart_time = in.readString();
        this.mEnd_time = in.readString();
        this.mDeploy_date = in.readString();
        this.mReturn_trip = in.readByte() != 0;
        this.mMultiple_trips = in.readString();
        this.mReload_time = in.readInt();
        this.mService_time = in.readInt();
        this.mMessage = in.readString();
        this.mFleet_name = in.readString();
        this.mPercentage = in.readString();
        this.mReoptimization = in.readInt();
        this.mGrouped = in.readByte() != 0;
        this.mIs_simulation = in.readByte() != 0;
        this.mActive = in.readByte() != 0;
        this.mCreated_at = in.readString();
        this.mUpdated_at = in.readString();
        this.mIsFinished = in.readByte() != 0;
        this.mStopTime = in.readInt();
        this.mStopArea = in.readInt();

    }

    /**
     * Android uses CREATOR to recreate scenarios and arrays of them from a Parcel.
     * createFromParcel hands the parcel to the Parcel constructor, which consumes it in write
     * order.
     */
    public static final Creator<Scenario> CREATOR = new Creator<Scenario>() {
        @Override
        public Scenario createFromParcel(Parcel in) {
            return new Scenario(in);
        }

        @Override
        public Scenario[] newArray(int size) {
            return new Scenario[size];
        }
    };

    /**
     * Zero signals that the parcel contents include no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes every field in the order the Parcel constructor reads it. A new field has to be added
     * at the same position in both methods, or every later value shifts.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mId);
        dest.writeInt(this.mScenario_state_id);
        dest.writeString(this.mToken);
        dest.writeInt(this.mSchema_id);
        dest.writeInt(this.mDeposit_id);
        dest.writeString(this.mDescription);
        dest.writeString(this.mStart_time);
        dest.writeString(this.mEnd_time);
        dest.writeString(this.mDeploy_date);
        dest.writeInt(this.mReturn_trip ? 1 : 0);
        dest.writeString(this.mMultiple_trips);
        dest.writeInt(this.mReload_time);
        dest.writeInt(this.mService_time);
        dest.writeString(this.mMessage);
        dest.writeString(this.mFleet_name);
        dest.writeString(this.mPercentage);
        dest.writeInt(this.mReoptimization);
        dest.writeInt(this.mGrouped ? 1 : 0);
        dest.writeInt(this.mIs_simulation ? 1 : 0);
        dest.writeInt(this.mActive ? 1 : 0);
        dest.writeString(this.mCreated_at);
        dest.writeString(this.mUpdated_at);
        dest.writeByte((byte)(this.mIsFinished ? 1 : 0));
        dest.writeInt(this.mStopTime);
        dest.writeInt(this.mStopArea);
    }

    @JsonProperty("id")
    public int getId() {
        return mId;
    }

    @JsonProperty("id")
    public void setId(int id) {
        this.mId = id;
    }


    @JsonProperty("scenario_state_id")
    public int getScenario_state_id() {
        return mScenario_state_id;
    }

    @JsonProperty("scenario_state_id")
    public void setScenario_state_id(int scenario_state_id) {
        this.mScenario_state_id = scenario_state_id;
    }


    @JsonProperty("token")
    public String getToken() {
        return mToken;
    }

    @JsonProperty("token")
    public void setToken(String token) {
        this.mToken = token;
    }


    @JsonProperty("schema_id")
    public int getSchema_id() {
        return mSchema_id;
    }

    @JsonProperty("schema_id")
    public void setSchema_id(int schema_id) {
        this.mSchema_id = schema_id;
    }


    @JsonProperty("deposit_id")
    public int getDeposit_id() {
        return mDeposit_id;
    }

    @JsonProperty("deposit_id")
    public void setDeposit_id(int deposit_id) {
        this.mDeposit_id = deposit_id;
    }


    @JsonProperty("description")
    public String getDescription() {
        return mDescription;
    }

    @JsonProperty("description")
    public void setDescription(String description) {
        this.mDescription = description;
    }


    @JsonProperty("start_time")
    public String getStart_time() {
        return mStart_time;
    }

    @JsonProperty("start_time")
    public void setStart_time(String start_time) {
        this.mStart_time = start_time;
    }


    @JsonProperty("end_time")
    public String getEnd_time() {
        return mEnd_time;
    }

    @JsonProperty("end_time")
    public void setEnd_time(String end_time) {
        this.mEnd_time = end_time;
    }


    @JsonProperty("deploy_date")
    public String getDeploy_date() {
        return mDeploy_date;
    }

    @JsonProperty("deploy_date")
    public void setDeploy_date(String deploy_date) {
        this.mDeploy_date = deploy_date;
    }


    @JsonProperty("return_trip")
    public boolean getReturn_trip() {
        return mReturn_trip;
    }

    @JsonProperty("return_trip")
    public void setReturn_trip(boolean return_trip) {
        this.mReturn_trip = return_trip;
    }


    @JsonProperty("multiple_trips")
    public String getMultiple_trips() {
        return mMultiple_trips;
    }

    @JsonProperty("multiple_trips")
    public void setMultiple_trips(String multiple_trips) {
        this.mMultiple_trips = multiple_trips;
    }


    @JsonProperty("reload_time")
    public int getReload_time() {
        return mReload_time;
    }

    @JsonProperty("reload_time")
    public void setReload_time(int reload_time) {
        this.mReload_time = reload_time;
    }


    @JsonProperty("service_time")
    public int getService_time() {
        return mService_time;
    }

    @JsonProperty("service_time")
    public void setService_time(int service_time) {
        this.mService_time = service_time;
    }


    @JsonProperty("message")
    public String getMessage() {
        return mMessage;
    }

    @JsonProperty("message")
    public void setMessage(String message) {
        this.mMessage = message;
    }


    @JsonProperty("fleet_name")
    public String getFleet_name() {
        return mFleet_name;
    }

    @JsonProperty("fleet_name")
    public void setFleet_name(String fleet_name) {
        this.mFleet_name = fleet_name;
    }


    @JsonProperty("percentage")
    public String getPercentage() {
        return mPercentage;
    }

    @JsonProperty("percentage")
    public void setPercentage(String percentage) {
        this.mPercentage = percentage;
    }


    @JsonProperty("reoptimization")
    public int getReoptimization() {
        return mReoptimization;
    }

    @JsonProperty("reoptimization")
    public void setReoptimization(int reoptimization) {
        this.mReoptimization = reoptimization;
    }


    /**
     * Serialized as the number 1 or 0 rather than true or false, while the setter takes a boolean.
     * getIs_simulation and getActive follow the same pattern, so a maintainer changing one should
     * check all three.
     */
    @JsonProperty("grouped")
    public int getGrouped() {
        return mGrouped ? 1 : 0;
    }

    @JsonProperty("grouped")
    public void setGrouped(boolean grouped) {
        this.mGrouped = grouped;
    }


    @JsonProperty("is_simulation")
    public int getIs_simulation() {
        return mIs_simulation ? 1 : 0;
    }

    @JsonProperty("is_simulation")
    public void setIs_simulation(boolean is_simulation) {
        this.mIs_simulation = is_simulation;
    }


    @JsonProperty("active")
    public int getActive() {
        return mActive ? 1 : 0;
    }

    @JsonProperty("active")
    public void setActive(boolean active) {
        this.mActive = active;
    }


    @JsonProperty("created_at")
    public String getCreated_at() {
        return mCreated_at;
    }

    @JsonProperty("created_at")
    public void setCreated_at(String created_at) {
        this.mCreated_at = created_at;
    }


    @JsonProperty("updated_at")
    public String getUpdated_at() {
        return mUpdated_at;
    }

    @JsonProperty("updated_at")
    public void setUpdated_at(String updated_at) {
        this.mUpdated_at = updated_at;
    }

    /**
     * Unlike the three flags above, is_finished is both read and written as a plain boolean.
     */
    @JsonProperty("is_finished")
    public void setIsFinished(boolean isFinished) { mIsFinished = isFinished; }

    @JsonProperty("is_finished")
    public boolean getIsFinished() { return mIsFinished; }

    @JsonProperty("stop_time")
    public void setStopTime(int stopTime) {
        this.mStopTime = stopTime;
    }

    @JsonProperty("stop_time")
    public int getStopTime() {
        return mStopTime;
    }

    @JsonProperty("stop_area")
    public void setStopArea(int stopArea) {
        this.mStopArea = stopArea;
    }

    @JsonProperty("stop_area")
    public int getStopArea() {
        return mStopArea;
    }

    public
    @JsonIgnore
    boolean isOldPlan() {
        Calendar calendar = Calendar.getInstance();
        // A deploy date in any other format, such as one carrying a time part, never equals this
        // text, so it always counts as old.
        String date = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());

        // A null mDeploy_date throws NullPointerException here, so callers need a scenario that
        // was loaded with deploy_date set.
        return !mDeploy_date.equals(date);
    }

}
