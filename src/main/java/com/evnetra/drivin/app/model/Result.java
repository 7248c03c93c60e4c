/*
 * Holds one entry of a result list: a string id, a current and an original position, two
 * delivery-time strings and a nested Orden. Jackson maps these to JSON keys, and Android carries
 * the entry across components as a Parcelable. The parcel constructor and writeToParcel handle the
 * six fields in the same order, and the Orden is stored as a nested parcelable inside the same
 * parcel.
 */
package com.evnetra.drivin.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Result implements Parcelable, Serializable {
    private String mId;
    /**
     * The current position is stored apart from mOriginalPosition; no code here updates one from
     * the other, so both keep whatever was last set.
     */
    private int mPosition;
    /**
     * Both delivery-time values are plain strings that are neither parsed nor checked against each
     * other.
     */
    private String mDelivery_time;
    private String mDelivery_time_human;
    private Orden mOrden;
    private int mOriginalPosition;

    public Result() {
    }

    /**
     * The reads must match writeToParcel's order: id, position, the two time strings, the nested
     * object, then the original position. readParcelable returns null when a null object was
     * written.
     */
    public Result(Parcel in) {
        mId = in.readString();
        mPosition = in.readInt();
        mDelivery_time = in.readString();
        mDelivery_time_human = in.readString();
        mOrden = in.readParcelable(Order.class.getClassLoader());
        mOriginalPosition = in.readInt();
    }

    @JsonProperty("id")
    public String getId() {
        return mId;
    }

    @JsonProperty("id")
    public void setId(String id) {
        this.mId = id;
    }

    @JsonProperty("position")
    public int getPosition() {
        return mPosition;
    }

    @JsonProperty("position")
    public void setPosition(int sequence) {
        this.mPosition = sequence;
    }

    @JsonProperty("original_position")
    public int getOriginalPosition() {
        return mOriginalPosition;
    }

    @JsonProperty("original_position")
    public void setOriginalPosition(int originalPosition) {
        this.mOriginalPosition = originalPosition;
    }

    @JsonProperty("delivery_time")
    public String getDelivery_time() {
        return mDelivery_time;
    }

    @JsonProperty("delivery_time")
    public void setDelivery_time(String order_id) {
        this.mDelivery_time = order_id;
    }

    @JsonProperty("delivery_time_human")
    public String getDelivery_time_human() {
        return mDelivery_time_human;
    }

    @JsonProperty("delivery_time_human")
    public void setDelivery_time_human(String delivery_time) {
        this.mDelivery_time_human = delivery_time;
    }

    @JsonProperty("order")
    public Orden getOrden() {
        return mOrden;
    }

    @JsonProperty("order")
    public void setOrden(Orden orden) {
        this.mOrden = orden;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeInt(mPosition);
        dest.writeString(mDelivery_time);
        dest.writeString(mDelivery_time_human);
        // writeParcelable records the concrete class before its data so readParcelable can rebuild
        // the right type; a null mOrden is written as a null marker.
        dest.writeParcelable(mOrden, flags);
        dest.writeInt(mOriginalPosition);
    }

    /**
     * Android finds this static field by name to rebuild entries; newArray only allocates an empty
     * array.
     */
    public static final Parcelable.Creator<Result> CREATOR = new Parcelable.Creator<Result>() {
        @Override
        public Result createFromParcel(Parcel in) {
            return new Result(in);
        }

        @Override
        public Result[] newArray(int size) {
            return new Result[size];
        }
    };

}
