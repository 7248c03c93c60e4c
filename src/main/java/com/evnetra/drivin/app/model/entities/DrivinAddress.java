/*
 * Carries a coordinate pair and an address id for JSON output only, under the keys "lat", "lng"
 * and "address_id".
 */
package com.evnetra.drivin.app.model.entities;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DrivinAddress implements Entity
{
    private double  mLatitude;
    private double  mLongitude;
    private int  mAddressId;

    public DrivinAddress(double pLatitude,double pLongitude,int pAddressId){
        mLatitude = pLatitude;
        mLongitude = pLongitude;
        mAddressId = pAddressId;
    }
    @JsonProperty("lat")
    public double getActLatitude(){
        return mLatitude;
    }
    @JsonProperty("lng")
    public double getActLongitude(){
        return mLongitude;
    }
    @JsonProperty("address_id")
    public int getActAddressId(){
        return mAddressId;
    }

    /**
     * Returns null here and in getTable, so this entity supplies neither row values nor a table
     * name.
     */
    @Override
    public ContentValues getContentValues() {
        return null;
    }

    @Override
    public String getTable() {
        return null;
    }
}
