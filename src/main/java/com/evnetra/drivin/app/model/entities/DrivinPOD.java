/*
 * Records one proof-of-delivery entry for a scenario: its position, type, object, closed flag,
 * status, images, comment, signature and timestamp. Rows of the "pod" table come in through the
 * Cursor constructor or getInstanceFromCursor and go back out through getContentValues, whose keys
 * match those column names. The annotated getters give the JSON form, and several keys differ from
 * the columns. The "type" column is sent as "is_sku", "lat" and "lng" become "latitude" and
 * "longitude", and the integer "closed" column becomes a boolean.
 */
package com.evnetra.drivin.app.model.entities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class DrivinPOD implements Entity, Serializable
{
    /**
     * Set only by the Cursor constructor. The value constructor and getInstanceFromCursor leave it
     * null, so their rows carry no "_id".
     */
    private Integer mId;
    private int mScenarioID;
    private String mTimestamp;

    private double mLatitude;
    private double mLongitude;

    private int mType;
    private int mObjectId;
    /**
     * Integer flag; getClosed reports true only for exactly 1, so a stored 2 or -1 is sent as
     * false.
     */
    private int mCLosed;
    private int mStatusId;

    private String mImages;
    private String mComment;
    private String mSignature;



    /**
     *
     * @param cursor Cursor
     */
    public DrivinPOD(Cursor cursor) {
        // Columns are read by name, so the query must select all twelve of them, including "_id".
        mId = cursor.getInt(cursor.getColumnIndex("_id"));
        mScenarioID = cursor.getInt(cursor.getColumnIndex("scenario_id"));
        mLatitude = cursor.getDouble(cursor.getColumnIndex("lat"));
        mLongitude = cursor.getDouble(cursor.getColumnIndex("lng"));
        mType = cursor.getInt(cursor.getColumnIndex("type"));
        mObjectId = cursor.getInt(cursor.getColumnIndex("object_id"));
        mCLosed = cursor.getInt(cursor.getColumnIndex("closed"));
        mStatusId = cursor.getInt(cursor.getColumnIndex("status_id"));
        mImages = cursor.getString(cursor.getColumnIndex("images"));
        mComment = cursor.getString(cursor.getColumnIndex("comment"));
        mSignature = cursor.getString(cursor.getColumnIndex("signature"));
        mTimestamp = cursor.getString(cursor.getColumnIndex("timestamp"));
    }

    /**
     *
     * @param scenarioId int scenarioId value
     * @param latitude double latitude value
     * @param longitude double longitude value
     * @param type int type
     * @param objectId int objectId
     * @param closed int closed
     * @param statusId int statusId
     * @param images String images
     * @param comment String comment
     * @param signatur String signatur
     * @param timestamp String timestamp
     */
    public DrivinPOD(int scenarioId, double latitude, double longitude, int type, int objectId, int closed, int statusId, String images, String comment, String signatur, String timestamp) {
        mScenarioID = scenarioId;
        mLatitude = latitude;
        mLongitude = longitude;
        mType = type;
        mObjectId = objectId;
        mCLosed = closed;
        mStatusId = statusId;
        mImages = images;
        mComment = comment;
        mSignature = signatur;
        mTimestamp = timestamp;
    }

    /**
     * Unlike the Cursor constructor, this builds the entry without its row id. It reads the
     * timestamp with getLong and keeps the decimal text of that number, so a stored 1234 becomes
     * "1234".
     */
    public static DrivinPOD getInstanceFromCursor(Context context, Cursor cursor) {
       int id = cursor.getInt(cursor.getColumnIndex("_id"));
        int scenario_id = cursor.getInt(cursor.getColumnIndex("scenario_id"));
        double lat = cursor.getDouble(cursor.getColumnIndex("lat"));
        double lng = cursor.getDouble(cursor.getColumnIndex("lng"));
        int type = cursor.getInt(cursor.getColumnIndex("type"));
        int object_id = cursor.getInt(cursor.getColumnIndex("object_id"));
        int closed = cursor.getInt(cursor.getColumnIndex("closed"));
        int status_id = cursor.getInt(cursor.getColumnIndex("status_id"));
        String images = cursor.getString(cursor.getColumnIndex("images"));
        String comment = cursor.getString(cursor.getColumnIndex("comment"));
        String signatur = cursor.getString(cursor.getColumnIndex("signature"));
        long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
        DrivinPOD drivinStatus = new DrivinPOD(
                scenario_id,
                lat,
                lng,
                type,
                object_id,
                closed,
                status_id,
                images,
                comment,
                signatur,
                String.valueOf(timestamp));

        return drivinStatus;
    }


    /**
     *
     * @return ContentValues content values of pod table
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();

        // Included only for entries built by the Cursor constructor, which lets an insert of any
        // other entry get a key assigned by the database.
        if (mId != null) {
            values.put("_id", mId);
        }

        values.put("scenario_id", mScenarioID);
        values.put("lat", mLatitude);
        values.put("lng", mLongitude);
        values.put("type", mType);
        values.put("object_id", mObjectId);
        values.put("closed", mCLosed);
        values.put("status_id", mStatusId);
        values.put("images", mImages);
        values.put("comment", mComment);
        values.put("signature", mSignature);
        values.put("timestamp", mTimestamp);

        return values;
    }

    @JsonProperty("scenario_id")
    public int getScenarioId() {
        return mScenarioID;
    }

    @JsonProperty("latitude")
    public double getLatitude() {
        return mLatitude;
    }

    @JsonProperty("longitude")
    public double getLongitude() {
        return mLongitude;
    }

    /**
     * Passes the raw type integer under "is_sku" with no conversion, unlike getClosed.
     */
    @JsonProperty("is_sku")
    public int getIsSKU() {
        return mType;
    }

    @JsonProperty("object_id")
    public int getObjectId() {
        return mObjectId;
    }

    /**
     * Compares with 1, so for example 1 gives true while 0 or 2 gives false.
     */
    @JsonProperty("closed")
    public boolean getClosed() {
        return mCLosed ==1;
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
        return mComment;
    }

    @JsonProperty("signature")
    public String getSignature() {
        return mSignature;
    }

    @JsonProperty("timestamp")
    public String getTimestamp() {
        return mTimestamp;
    }

    /**
     * Names the same table whose column keys getContentValues writes.
     */
    @Override
    public String getTable() {
        return "pod";
    }
}
