/*
 * Bundles the data of one delivery record for sending as JSON. Values are set once through the
 * full constructor and exposed only through getters annotated with JSON keys. There are no
 * setters, so an instance does not change after it is built. Serializable also lets it pass
 * through Java serialization.
 */
package com.evnetra.drivin.app.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class POD implements Serializable {

    private int mScenarioID;
    private double mLatitude;
    private double mLongitude;
    private int mType;
    private int mObjectId;
    /**
     * An int flag. getClosed reports true only when it is exactly 1.
     */
    private int mCLosed;
    private int mStatusId;
    private String mImages;
    private String mComment;
    private String mSignature;
    private String mTimestamp;

    public POD(){
        super();
    }
    /**
     * Stores each argument as given, with no checks. closed stays an int until getClosed turns it
     * into a boolean.
     */
    public POD(int scenario, double latitude, double longitude, int type, int objectId,
               int closed, int statusId, String images, String comment, String signature,
               String timestamp) {
        mScenarioID = scenario;
        mLatitude = latitude;
        mLongitude = longitude;
        mType = type;
        mObjectId = objectId;
        mCLosed = closed;
        mStatusId = statusId;
        mImages = images;
        mComment = comment;
        mSignature = signature;
        mTimestamp = timestamp;
    }

    @JsonProperty("scenario_id")
    public int getScenarioId() {
        return mScenarioID;
    }

    @JsonProperty("latitude")
    public double getLatitude() {
        return  mLatitude;
    }

    @JsonProperty("longitude")
    public double getLongitude() {
        return  mLongitude;
    }

    /**
     * Publishes mType unchanged under the is_sku key, so whatever int the caller passed as type
     * goes out as is_sku.
     */
    @JsonProperty("is_sku")
    public int getIsSKU() {
        return mType;
    }

    @JsonProperty("object_id")
    public int getObjectId() {
        return mObjectId;
    }

    @JsonProperty("closed")
    public boolean getClosed() {
        // Only 1 means closed; 0, 2 or -1 all serialize as false.
        return (mCLosed == 1) ? true : false ;
    }

    @JsonProperty("status_id")
    public int getStatus() {
        return mStatusId;
    }

    @JsonProperty("images")
    public String getImages() {
        return mImages;
    }

    @JsonProperty("comment")
    public String getComment() {
        return  mComment;
    }

    @JsonProperty("signature")
    public String getSignature() {
        return mSignature;
    }

    @JsonProperty("timestamp")
    public String getTimestamp() {
        return mTimestamp;
    }

}
