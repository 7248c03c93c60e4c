/*
 * Holds a reason as an id and a description. Jackson maps it to JSON, and Android passes it
 * between components as a Parcelable; the parcel constructor reads the id and then the
 * description, in the order writeToParcel writes them.
 */
package com.evnetra.drivin.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Reason implements Parcelable, Serializable {
    private int mId;
    private String mDescription;

    /**
     * Jackson uses this no-argument constructor before it calls the setters.
     */
    public Reason(){}

    public Reason(int id, String description)
    {
        this.mId = id;
        this.mDescription = description;
    }
    public Reason(Parcel in) {
        mId = in.readInt();
        mDescription = in.readString();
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
        // Returns an empty string instead of null, so callers can show or compare the text without
        // a null check. The field itself stays null, and writeToParcel writes it as null.
        return mDescription == null ? "" : mDescription;
    }

    @JsonProperty("description")
    public void setDescription(String mDescription) {
        this.mDescription = mDescription;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mDescription);
    }


    public static final Creator<Reason> CREATOR = new Creator<Reason>() {
        @Override
        public Reason createFromParcel(Parcel in) {
            return new Reason(in);
        }

        @Override
        public Reason[] newArray(int size) {
            return new Reason[size];
        }
    };
}
