/*
 * Holds one titled value that Jackson fills from the "title" and "value" JSON keys and that can
 * travel in an Android Parcel or through Java serialization. writeToParcel and the Parcel
 * constructor must keep the same field order.
 */
package com.evnetra.drivin.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A field the driver fills in with the signature, shown under its title. Unknown JSON fields are
 * ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomField implements Parcelable, Serializable {
    private String mTitle;
    private String mValue;

    /**
     * Jackson needs this empty constructor: it builds the object first and then calls the
     * annotated setters.
     */
    public CustomField() {
    }

    /**
     * Reads in the same order writeToParcel writes: title, then value.
     */
    public CustomField(Parcel in) {
        mTitle = in.readString();
        mValue = in.readString();
    }

    @JsonProperty("title")
    public String getTitle() {
        return mTitle;
    }

    @JsonProperty("title")
    public void setTitle(String title) {
        mTitle = title;
    }

    @JsonProperty("value")
    public String getValue() {
        return mValue;
    }

    @JsonProperty("value")
    public void setValue(String value) {
        mValue = value;
    }

    @Override
    public int describeContents() {
        // Zero because the parcel holds only two strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTitle);
        dest.writeString(mValue);
    }

    /**
     * Android looks up this static CREATOR to rebuild instances from a Parcel, so it must keep
     * this name and stay public.
     */
    public static final Creator<CustomField> CREATOR = new Creator<CustomField>() {
        @Override
        public CustomField createFromParcel(Parcel in) {
            return new CustomField(in);
        }

        @Override
        public CustomField[] newArray(int size) {
            return new CustomField[size];
        }
    };
}
