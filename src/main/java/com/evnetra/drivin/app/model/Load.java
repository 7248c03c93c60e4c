/*
 * Holds one load item, read from and written to JSON through annotated accessors and passed as a
 * Parcelable or through Java serialization. Fields are boxed so a missing value stays null in
 * storage. The getters for status, editable and hasChanges replace null with a default, and
 * getDatetime replaces it with the current UTC time. hasChanges is excluded from JSON but still
 * travels through the Parcel.
 */
package com.evnetra.drivin.app.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Load model to retrieve the structure of the input data
 * That provides this model class json
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Load implements Parcelable, Serializable {

    /**
     * Status ids compared against getStatusId; PENDING_STATUS is also the value reported when no
     * status was set.
     */
    public static final int PENDING_STATUS = 1;
    public static final int LOADED_STATUS = 6;
    public static final int MISSING_STATUS = 7;

    /**
     * Boxed types keep "absent" distinct from 0 or false; writeValue and readValue carry that null
     * through a Parcel.
     */
    private Integer mId;
    private String mTitle;
    private String mDescription;
    private Integer mQuantity;
    private Integer mStatusId;
    private Boolean mEditable;
    private String mDatetime;
    private Boolean mHasChanges;

    public Load() {
    }

    /**
     * Reads datetime before editable and hasChanges; this matches the write order, which differs
     * from the field declaration order.
     */
    public Load(Parcel in) {
        mId = (Integer) in.readValue(Integer.class.getClassLoader());
        mTitle = in.readString();
        mDescription = in.readString();
        mQuantity = (Integer) in.readValue(Integer.class.getClassLoader());
        mStatusId = (Integer) in.readValue(Integer.class.getClassLoader());
        mDatetime = in.readString();
        mEditable = (Boolean) in.readValue(Boolean.class.getClassLoader());
        mHasChanges = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    public static final Creator<Load> CREATOR = new Creator<Load>() {
        @Override
        public Load createFromParcel(Parcel in) {
            return new Load(in);
        }

        @Override
        public Load[] newArray(int size) {
            return new Load[size];
        }
    };

    /**
     * When no datetime is stored, it formats the current UTC calendar with the pattern shown.
     * Nothing is stored, so repeated calls, including JSON output, can return different times
     * until setDatetime is called.
     */
    @JsonProperty("datetime")
    public String getDatetime() {
        return (mDatetime == null)? DateFormat.format("dd-MM-yyyyTHH:mm:ss", Calendar.
                getInstance(TimeZone.getTimeZone("UTC"))).toString(): mDatetime;
    }

    @JsonProperty("datetime")
    public void setDatetime(String datetime) {
        this.mDatetime = datetime;
    }

    @JsonProperty("id")
    public Integer getId() {
        return mId;
    }

    @JsonProperty("id")
    public void setId(Integer id) {
        this.mId = id;
    }

    @JsonProperty("title")
    public String getTitle() {
        return mTitle;
    }

    @JsonProperty("title")
    public void setTitle(String title) {
        this.mTitle = title;
    }

    @JsonProperty("description")
    public String getDescription() {
        return mDescription;
    }

    @JsonProperty("description")
    public void setDescription(String description) {
        this.mDescription = description;
    }

    @JsonProperty("quantity")
    public Integer getQuantity() {
        return mQuantity;
    }

    @JsonProperty("quantity")
    public void setQuantity(Integer quantity) {
        this.mQuantity = quantity;
    }

    /**
     * A null status reads as PENDING_STATUS (1). writeToParcel still writes the raw null, so the
     * fallback is applied again after unparcelling.
     */
    @JsonProperty("status_id")
    public Integer getStatusId() {
        return mStatusId != null? mStatusId: PENDING_STATUS;
    }

    @JsonProperty("status_id")
    public void setStatusId(Integer statusId) {
        this.mStatusId = statusId;
    }

    @JsonProperty("editable")
    public void setEditable(Boolean editable) {
        mEditable = editable;
    }

    /**
     * Null reads as false, so callers never get null back even though the field can hold null.
     */
    @JsonProperty("editable")
    public Boolean getEditable() {
        return mEditable != null? mEditable: false;
    }

    /**
     * Excluded from JSON in both directions, so this flag only exists locally and in Parcels.
     */
    @JsonIgnore
    public void setHasChanges(Boolean hasChanges) {
        mHasChanges = hasChanges;
    }

    @JsonIgnore
    public Boolean getHasChanges() {
        return mHasChanges != null? mHasChanges: false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes raw fields, not getter results, so a null datetime or status stays null across a
     * Parcel instead of being frozen at its default.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(mId);
        dest.writeString(mTitle);
        dest.writeString(mDescription);
        dest.writeValue(mQuantity);
        dest.writeValue(mStatusId);
        dest.writeString(mDatetime);
        dest.writeValue(mEditable);
        dest.writeValue(mHasChanges);
    }
}
