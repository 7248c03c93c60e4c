/*
 * Holds one pickup entry read from JSON and carried between components as a Parcelable, or through
 * Java serialization. Every field except loaded_at gets its JSON name from its accessor, so the
 * snake_case names appear as is in the JSON. loaded_at is mapped to the "edited_timestamp" key.
 * Unknown JSON keys are ignored. The Parcel constructor reads the ints and strings in exactly the
 * sequence writeToParcel writes them.
 */
package com.evnetra.drivin.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DrivinPickup implements Parcelable, Serializable {

    /**
     * Int fields default to 0 and String fields to null when the JSON leaves them out.
     */
    private int id;
    private String description;
    private String code;
    private int loaded_units;
    private int units;
    private int units_1;
    private int units_2;
    private int units_3;
    private String input_app_1;
    private String input_app_2;
    private String custom_1;
    private String custom_2;
    private int pickup_status_id;
    /**
     * Stored under this name but exchanged in JSON as "edited_timestamp" through its annotated
     * accessors.
     */
    private String loaded_at;


    public DrivinPickup() {
    }

    /**
     * Protected, so outside the package and subclasses it is reached through CREATOR. Each read
     * must line up with the matching write in writeToParcel.
     */
    protected DrivinPickup(Parcel in) {
        id = in.readInt();
        description = in.readString();
        code = in.readString();
        loaded_units = in.readInt();
        units = in.readInt();
        units_1 = in.readInt();
        units_2 = in.readInt();
        units_3 = in.readInt();
        input_app_1 = in.readString();
        input_app_2 = in.readString();
        custom_1 = in.readString();
        custom_2 = in.readString();
        pickup_status_id = in.readInt();
        loaded_at = in.readString();
    }

    /**
     * Writes with writeString, which also accepts null strings, so null descriptions, codes and
     * custom values pass through the Parcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(description);
        dest.writeString(code);
        dest.writeInt(loaded_units);
        dest.writeInt(units);
        dest.writeInt(units_1);
        dest.writeInt(units_2);
        dest.writeInt(units_3);
        dest.writeString(input_app_1);
        dest.writeString(input_app_2);
        dest.writeString(custom_1);
        dest.writeString(custom_2);
        dest.writeInt(pickup_status_id);
        dest.writeString(loaded_at);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this to rebuild pickups and arrays of pickups from a Parcel.
     */
    public static final Creator<DrivinPickup> CREATOR = new Creator<DrivinPickup>() {
        @Override
        public DrivinPickup createFromParcel(Parcel in) {
            return new DrivinPickup(in);
        }

        @Override
        public DrivinPickup[] newArray(int size) {
            return new DrivinPickup[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getLoaded_units() {
        return loaded_units;
    }

    public void setLoaded_units(int loaded_units) {
        this.loaded_units = loaded_units;
    }

    public int getUnits() {
        return units;
    }

    public void setUnits(int units) {
        this.units = units;
    }

    public int getUnits_1() {
        return units_1;
    }

    public void setUnits_1(int units_1) {
        this.units_1 = units_1;
    }

    public int getUnits_2() {
        return units_2;
    }

    public void setUnits_2(int units_2) {
        this.units_2 = units_2;
    }

    public int getUnits_3() {
        return units_3;
    }

    public void setUnits_3(int units_3) {
        this.units_3 = units_3;
    }

    public String getInput_app_1() {
        return input_app_1;
    }

    public void setInput_app_1(String input_app_1) {
        this.input_app_1 = input_app_1;
    }

    public String getInput_app_2() {
        return input_app_2;
    }

    public void setInput_app_2(String input_app_2) {
        this.input_app_2 = input_app_2;
    }

    public String getCustom_1() {
        return custom_1;
    }

    public void setCustom_1(String custom_1) {
        this.custom_1 = custom_1;
    }

    public String getCustom_2() {
        return custom_2;
    }

    public void setCustom_2(String custom_2) {
        this.custom_2 = custom_2;
    }

    public int getPickup_status_id() {
        return pickup_status_id;
    }

    public void setPickup_status_id(int pickup_status_id) {
        this.pickup_status_id = pickup_status_id;
    }

    /**
     * Both accessors carry the annotation so that reading and writing JSON use the same key.
     */
    @JsonProperty("edited_timestamp")
    public String getLoaded_at() {
        return loaded_at;
    }

    @JsonProperty("edited_timestamp")
    public void setLoaded_at(String loaded_at) {
        this.loaded_at = loaded_at;
    }
}
