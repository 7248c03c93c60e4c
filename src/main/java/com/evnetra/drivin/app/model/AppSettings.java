/*
 * Holds the settings object read from JSON by Jackson and passed between Android components as a
 * Parcelable, or through Java serialization. Jackson maps each JSON key to a private field through
 * an annotated getter and setter pair. The remaining fields have no annotation, so they get their
 * JSON names from their accessor names. Keys that are absent leave the field initializers in
 * place, and unknown keys are ignored. The Parcel constructor and writeToParcel handle the same
 * fields in the same sequence, so any new field has to be added at the same position in both.
 */
package com.evnetra.drivin.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Application settings model to retrieve the structure of the input data
 * that the json provides
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppSettings implements Parcelable, Serializable {

    /**
     * Menu permissions default to enabled, while the route-close check and load confirmation
     * default to disabled. These are the values kept when the JSON does not carry the matching
     * key.
     */
    private boolean mMenuAllowOptimize = true;
    private boolean mMenuAllowEdit = true;
    private boolean mMenuAllowEvents = true;
    private boolean mMenuAllowDeliveries = true;
    private boolean mMenuAllowGeoref = true;
    private boolean mAppCheckCloseEndRoute = false;
    private boolean mMenuAllowLoadConfirmation = false;
    /**
     * Starts as an empty list, so it is non-null until setCustomFields or the Parcel constructor
     * replaces it.
     */
    private ArrayList<CustomField> mCustomFields = new ArrayList<>();
    /**
     * Boxed so that "not provided" stays null instead of becoming 0; getmMinutsThreesholdOffline
     * can therefore return null.
     */
    private Long mMinutsThreesholdOffline;
    private boolean mConsolidatedSetting;

    private int cxp_scanning_threshold;
    private int quality_image;
    private boolean chat;
    private boolean force_sequence;
    private boolean authorize_visit;

    public AppSettings() {
    }

    /**
     * Reads fields strictly in the sequence writeToParcel emits them; there are no field tags, so
     * reordering either side shifts every later value.
     */
    public AppSettings(Parcel in) {
        mMenuAllowOptimize = in.readByte() != 0;
        mMenuAllowEdit = in.readByte() != 0;
        mMenuAllowEvents = in.readByte() != 0;
        mMenuAllowDeliveries = in.readByte() != 0;
        mMenuAllowGeoref = in.readByte() != 0;
        mAppCheckCloseEndRoute = in.readByte() != 0;
        mMenuAllowLoadConfirmation = in.readByte() != 0;
        // Uses CustomField's class loader so the list elements can be rebuilt as CustomField
        // instances.
        mCustomFields = in.readArrayList(CustomField.class.getClassLoader());
        // readValue pairs with writeValue, which carries a type marker, so a null threshold comes
        // back as null rather than 0.
        mMinutsThreesholdOffline = (Long) in.readValue(Long.class.getClassLoader());
        mConsolidatedSetting = in.readByte() != 0;
        cxp_scanning_threshold = in.readInt();
        quality_image = in.readInt();
        chat = in.readByte() != 0;
        force_sequence = in.readByte() != 0;
        authorize_visit = in.readByte() != 0;
    }

    /**
     * Booleans are written as 1 or 0, the list with writeList, and the nullable Long with
     * writeValue. The sequence matches the Parcel constructor above.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mMenuAllowOptimize ? 1 : 0);
        dest.writeInt(mMenuAllowEdit ? 1 : 0);
        dest.writeInt(mMenuAllowEvents ? 1 : 0);
        dest.writeInt(mMenuAllowDeliveries ? 1 : 0);
        dest.writeInt(mMenuAllowGeoref ? 1 : 0);
        dest.writeInt(mAppCheckCloseEndRoute ? 1 : 0);
        dest.writeInt(mMenuAllowLoadConfirmation ? 1 : 0);
        dest.writeList(mCustomFields);
        dest.writeValue(mMinutsThreesholdOffline);
        dest.writeInt(mConsolidatedSetting ? 1 : 0);
        dest.writeInt(cxp_scanning_threshold);
        dest.writeInt(quality_image);
        dest.writeInt(chat ? 1 : 0);
        dest.writeInt(force_sequence ? 1 : 0);
        dest.writeInt(authorize_visit ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets Android rebuild instances from a Parcel by delegating to the Parcel constructor.
     */
    public static final Creator<AppSettings> CREATOR = new Creator<AppSettings>() {
        @Override
        public AppSettings createFromParcel(Parcel in) {
            return new AppSettings(in);
        }

        @Override
        public AppSettings[] newArray(int size) {
            return new AppSettings[size];
        }
    };

    @JsonProperty("custom_fields")
    public ArrayList<CustomField> getCustomFields() {
        return mCustomFields;
    }

    /**
     * Stores the given list as is, including null if the JSON sends null for "custom_fields".
     */
    @JsonProperty("custom_fields")
    public void setCustomFields(ArrayList<CustomField> customFields) {
        mCustomFields = customFields;
    }

    @JsonProperty("optimize")
    public boolean getOptimize() {
        return mMenuAllowOptimize;
    }

    @JsonProperty("optimize")
    public void setOptimize(boolean optimize) {
        this.mMenuAllowOptimize = optimize;
    }

    @JsonProperty("edit")
    public boolean getEdit() {
        return mMenuAllowEdit;
    }

    @JsonProperty("edit")
    public void setEdit(boolean edit) {
        this.mMenuAllowEdit = edit;
    }

    @JsonProperty("events")
    public boolean getEvents() {
        return mMenuAllowEvents;
    }

    @JsonProperty("events")
    public void setEvents(boolean events) {
        this.mMenuAllowEvents = events;
    }

    @JsonProperty("deliveries")
    public boolean getDeliveries() {
        return mMenuAllowDeliveries;
    }

    @JsonProperty("deliveries")
    public void setDeliveries(boolean deliveries) {
        this.mMenuAllowDeliveries = deliveries;
    }

    @JsonProperty("georef")
    public boolean getGeoref() {
        return mMenuAllowGeoref;
    }

    @JsonProperty("georef")
    public void setGeoref(boolean georef) {
        this.mMenuAllowGeoref = georef;
    }

    @JsonProperty("check_close_end_route")
    public boolean getCheckCloseEndRoute() {
        return mAppCheckCloseEndRoute;
    }

    @JsonProperty("check_close_end_route")
    public void setCheckCloseEndRoute(boolean checkCloseEndRoute) {
        this.mAppCheckCloseEndRoute = checkCloseEndRoute;
    }

    @JsonProperty("load_confirmation")
    public boolean getLoadConfirmation() {
        return mMenuAllowLoadConfirmation;
    }

    @JsonProperty("load_confirmation")
    public void setLoadConfirmation(boolean loadConfirmation) {
        this.mMenuAllowLoadConfirmation = loadConfirmation;
    }

    /**
     * Returns the boxed value, which is null when neither JSON nor a Parcel supplied it.
     */
    @JsonProperty("minuts_offline")
    public Long getmMinutsThreesholdOffline() {
        return mMinutsThreesholdOffline;
    }

    /**
     * Takes a primitive long that is boxed on assignment, so once this setter has run, the getter
     * no longer returns null.
     */
    @JsonProperty("minuts_offline")
    public void setmMinutsThreesholdOffline(long minutsThreesholdOffline) {
        this.mMinutsThreesholdOffline = minutsThreesholdOffline;
    }

    /**
     * The "is" prefix and the "m" in the name do not affect the JSON name, because the annotation
     * fixes it to "consolidated".
     */
    @JsonProperty("consolidated")
    public boolean ismConsolidatedSetting() {
        return mConsolidatedSetting;
    }

    @JsonProperty("consolidated")
    public void setmConsolidatedSetting(boolean mConsolidatedSetting) {
        this.mConsolidatedSetting = mConsolidatedSetting;
    }

    /**
     * No annotation: Jackson derives the property name from the getter name.
     */
    public int getCxp_scanning_threshold() {
        return cxp_scanning_threshold;
    }

    public void setCxp_scanning_threshold(int cxp_scanning_threshold) {
        this.cxp_scanning_threshold = cxp_scanning_threshold;
    }

    public int getQuality_image() {
        return quality_image;
    }

    public void setQuality_image(int quality_image) {
        this.quality_image = quality_image;
    }

    public boolean isChat() {
        return chat;
    }

    public void setChat(boolean chat) {
        this.chat = chat;
    }

    public boolean isForce_sequence() {
        return force_sequence;
    }

    public void setForce_sequence(boolean force_sequence) {
        this.force_sequence = force_sequence;
    }

    public boolean isAuthorize_visit() {
        return authorize_visit;
    }

    public void setAuthorize_visit(boolean authorize_visit) {
        this.authorize_visit = authorize_visit;
    }
}
