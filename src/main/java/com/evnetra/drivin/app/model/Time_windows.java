/*
 * Holds one start and end pair that Jackson reads from the "start" and "end" keys. The pair can be
 * passed in an Android Parcel or through Java serialization, and writeToParcel must write the
 * strings in the order the Parcel constructor reads them.
 */
package com.evnetra.drivin.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * One delivery time window of an address, start and end as "HH:mm". Unknown JSON fields are
 * ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Time_windows implements Parcelable, Serializable {
    private String mStart;
    private String mEnd;

    /**
     * Jackson creates the object through this empty constructor before it calls the setters.
     */
    public Time_windows() {
    }

    /**
     * Reads in the same order writeToParcel writes: start, then end.
     */
    public Time_windows(Parcel in) {
        mStart = in.readString();
        mEnd = in.readString();
    }

    @JsonProperty("start")
    public String getStart() {
        return mStart;
    }

    @JsonProperty("start")
    public void setStart(String start) {
        mStart = start;
    }

    @JsonProperty("end")
    public String getEnd() {
        return mEnd;
    }

    @JsonProperty("end")
    public void setEnd(String end) {
        mEnd = end;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the flags are zero.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mStart);
        dest.writeString(mEnd);
    }

    /**
     * Required static factory that Android calls to rebuild a Time_windows, or an array of them,
     * from a Parcel.
     */
    public static final Creator<Time_windows> CREATOR = new Creator<Time_windows>() {
        @Override
        public Time_windows createFromParcel(Parcel in) {
            return new Time_windows(in);
        }

        @Override
        public Time_windows[] newArray(int size) {
            return new Time_windows[size];
        }
    };
}
