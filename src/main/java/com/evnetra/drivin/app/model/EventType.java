/*
 * Holds an event type's id and name, read from the JSON keys "id" and "name" and passed as a
 * Parcelable or through Java serialization. The Parcel constructor reads the id and then the name,
 * which is the order writeToParcel writes them.
 */
package com.evnetra.drivin.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Event type model
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EventType implements Parcelable, Serializable {
    private int mId;
    private String mName;

    public EventType() {
    }

    public EventType(Parcel in) {
        mId = in.readInt();
        mName = in.readString();
    }

    public static final Creator<EventType> CREATOR = new Creator<EventType>() {
        @Override
        public EventType createFromParcel(Parcel in) {
            return new EventType(in);
        }

        @Override
        public EventType[] newArray(int size) {
            return new EventType[size];
        }
    };

    /**
     * Boxes the primitive field, so it never returns null; an id never set reads as 0.
     */
    @JsonProperty("id")
    public Integer getId() {
        return mId;
    }

    @JsonProperty("name")
    public String getName() {
        return mName;
    }

    @JsonProperty("id")
    public void setId(int id) {
        mId = id;
    }

    @JsonProperty("name")
    public void setName(String name) {
        mName = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the id before the name to match the read order in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mName);
    }
}
