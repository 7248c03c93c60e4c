/*
 * Holds a vehicle record that Jackson builds from JSON and that is passed between Android
 * components as a Parcel or through Java serialization. The id, plate, organization and user id
 * map to JSON keys through @JsonProperty, while email and full name use Jackson's default bean
 * names. The Parcel constructor and writeToParcel share one field order.
 */
package com.evnetra.drivin.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Unknown JSON keys are skipped rather than causing a parse failure.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Vehicle implements Parcelable, Serializable {

    private int mVehicleId;
    private String mLicensePlate;
    private int mOrganizationId;
    private String mEmail;
    private String mFullName;
    private int mUserId;
    private boolean has_chat;

    public Vehicle() {

    }

    /**
     * Reads the fields in the exact order writeToParcel writes them; reordering either side mixes
     * up the values.
     */
    protected Vehicle(Parcel in) {
        mVehicleId = in.readInt();
        mLicensePlate = in.readString();
        mOrganizationId = in.readInt();
        mEmail = in.readString();
        mFullName = in.readString();
        mUserId = in.readInt();
        has_chat = in.readByte() != 0;
    }

    /**
     * Android calls CREATOR to rebuild vehicles and arrays of them from a Parcel.
     */
    public static final Creator<Vehicle> CREATOR = new Creator<Vehicle>() {
        @Override
        public Vehicle createFromParcel(Parcel in) {
            return new Vehicle(in);
        }

        @Override
        public Vehicle[] newArray(int size) {
            return new Vehicle[size];
        }
    };

    @JsonProperty("id")
    public int getVehicleId() {
        return mVehicleId;
    }

    @JsonProperty("id")
    public void setVehicleId(int vehicleId) {
        mVehicleId = vehicleId;
    }

    @JsonProperty("plate")
    public String getLicensePlate() {
        return mLicensePlate;
    }

    @JsonProperty("plate")
    public void setLicensePlate(String licensePlate) {
        mLicensePlate = licensePlate;
    }

    @JsonProperty("organization_id")
    public int getOrganizationId() {
        return mOrganizationId;
    }

    @JsonProperty("organization_id")
    public void setOrganizationId(int organizationId) {
        mOrganizationId = organizationId;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public String getFullName() {
        return mFullName;
    }

    public void setFullName(String fullName) {
        mFullName = fullName;
    }

    @JsonProperty("user_id")
    public int getmUserId() {
        return mUserId;
    }

    @JsonProperty("user_id")
    public void setmUserId(int mUserId) {
        this.mUserId = mUserId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mVehicleId);
        dest.writeString(mLicensePlate);
        dest.writeInt(mOrganizationId);
        dest.writeString(mEmail);
        dest.writeString(mFullName);
        dest.writeInt(mUserId);
        dest.writeInt(has_chat ? 1 : 0);
    }

    /**
     * The text form is only the license plate, and it is null when no plate is set.
     */
    @Override
    public String toString() { return mLicensePlate; }

    public boolean isHas_chat() {
        return has_chat;
    }

    public void setHas_chat(boolean has_chat) {
        this.has_chat = has_chat;
    }
}
