/*
 * Holds one item's data: an id, a description, a code, several unit counts, a status id, an image
 * flag, an edit timestamp and an optional reason id. Jackson reads and writes it as JSON through
 * the @JsonProperty getter/setter pairs, and Android passes it between components as a Parcelable;
 * it is also Serializable. The parcel constructor and writeToParcel must handle the same fields in
 * the same order. When the reason id is absent it is flattened to 0 in parcels, and the timestamp
 * getter supplies the current time when none was set.
 */
package com.evnetra.drivin.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Extra keys in incoming JSON are skipped instead of failing deserialization, so new server fields
 * do not break parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)

public class Product implements Parcelable, Serializable {
    private int mId;
    private String mDescription;
    private String mCode;
    /**
     * The unit counts are primitive ints, so a key missing from the JSON leaves them at 0 rather
     * than null.
     */
    private int mUnits;
    private int mDelivered_units;
    private int mUnits_1;
    private int mUnits_2;
    private int mUnits_3;
    private int mStatus_id;
    private boolean mHasImages;
    private String mEditedTimestamp;
    /**
     * Boxed so that an unset reason can be null on the JSON side instead of 0; the parcel form
     * loses that distinction (see writeToParcel).
     */
    private Integer mReasonId;

    /**
     * Jackson needs this no-argument constructor to create an instance before it calls the
     * setters.
     */
    public Product() {
    }

    /**
     * Rebuilds a product from a parcel written by writeToParcel. Parcel values carry no names, so
     * the reads must follow the write order exactly; one mismatch shifts every later field.
     */
    public Product(Parcel in) {
        mId = in.readInt();
        mDescription = in.readString();
        mCode = in.readString();
        mUnits = in.readInt();
        mDelivered_units = in.readInt();
        mUnits_1 = in.readInt();
        mUnits_2 = in.readInt();
        mUnits_3 = in.readInt();
        mStatus_id = in.readInt();
        // The flag travels as a single byte, where any nonzero value means true.
        mHasImages = in.readByte() != 0;
        mEditedTimestamp = in.readString();
        // A reason id of 0 in the parcel stands for "no reason"
        int reasonId = in.readInt();
        // A reason id that really is 0 therefore comes back as null after a parcel round trip.
        this.mReasonId = reasonId == 0 ? null : Integer.valueOf(reasonId);
    }

    /**
     * Returns the stored string when one is set. Otherwise it returns the current time as a
     * decimal count of milliseconds since the epoch. That fallback is not stored, so two calls can
     * return different strings, and JSON for an unedited product carries the moment of
     * serialization. The GMT zone has no effect on the value, because getTimeInMillis does not
     * depend on the zone.
     */
    @JsonProperty("edited_timestamp")
    public String getEditedTimestamp() {
        String timestamp;
        if (mEditedTimestamp == null) {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            long timeInMillis = calendar.getTimeInMillis();
            timestamp = String.valueOf(timeInMillis);
            return timestamp;
        }
        return mEditedTimestamp;
    }

    @JsonProperty("edited_timestamp")
    public void setEditedTimestamp(String mCanTransfer) {
        this.mEditedTimestamp = mCanTransfer;
    }

    @JsonProperty("id")
    public int getId() {
        return mId;
    }

    @JsonProperty("id")
    public void setId(int mId) {
        this.mId = mId;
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

    @JsonProperty("units")
    public int getUnits() {
        return mUnits;
    }

    @JsonProperty("units")
    public void setUnits(int units) {
        this.mUnits = units;
    }

    @JsonProperty("delivered_units")
    public int getDelivered_units() {
        return mDelivered_units;
    }

    @JsonProperty("delivered_units")
    public void setDelivered_units(int delivered_units) {
        this.mDelivered_units = delivered_units;
    }

    @JsonProperty("units_1")
    public int getUnits_1() {
        return mUnits_1;
    }

    @JsonProperty("units_1")
    public void setUnits_1(int units_1) {
        this.mUnits_1 = units_1;
    }

    @JsonProperty("units_2")
    public int getUnits_2() {
        return mUnits_2;
    }

    @JsonProperty("units_2")
    public void setUnits_2(int units_2) {
        this.mUnits_2 = units_2;
    }

    @JsonProperty("units_3")
    public int getUnits_3() {
        return mUnits_3;
    }

    @JsonProperty("units_3")
    public void setUnits_3(int units_3) {
        this.mUnits_3 = units_3;
    }

    /**
     * The JSON key item_status_id differs from the field name; the annotation is what binds them.
     */
    @JsonProperty("item_status_id")
    public int getStatus_id() {
        return mStatus_id;
    }

    @JsonProperty("item_status_id")
    public void setStatus_id(int status_id) {
        this.mStatus_id = status_id;
    }

    @JsonProperty("has_images")
    public void setHasImages(boolean hasImages) {
        this.mHasImages = hasImages;
    }

    @JsonProperty("has_images")
    public boolean getHasImages() {
        return mHasImages;
    }

    @JsonProperty("reason_id")
    public void setReasonId(Integer reasonId) {
        this.mReasonId = reasonId;
    }

    @JsonProperty("reason_id")
    public Integer getReasonId() {
        return mReasonId;
    }

    /**
     * 0 means the parcel contents hold no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the fields in the order the Parcel constructor reads them. A null timestamp is
     * written as null, so the getter's fallback time is not frozen into the parcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mDescription);
        dest.writeString(mCode);
        dest.writeInt(mUnits);
        dest.writeInt(mDelivered_units);
        dest.writeInt(mUnits_1);
        dest.writeInt(mUnits_2);
        dest.writeInt(mUnits_3);
        dest.writeInt(mStatus_id);
        dest.writeByte((byte) (mHasImages ? 1 : 0));
        dest.writeString(mEditedTimestamp);
        // Null becomes 0 here, and any other value is unboxed; the constructor maps 0 back to
        // null.
        dest.writeInt(mReasonId == null ? 0 : mReasonId);
    }

    /**
     * Android looks up this static field by name to rebuild products from parcels; newArray only
     * allocates an empty array of the requested size.
     */
    public static final Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel in) {
            return new Product(in);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };
}
