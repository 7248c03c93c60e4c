/*
 * Describes one stop of a route, read from JSON through Jackson and passed between Android
 * components as a Parcel. In JSON the coordinates travel as strings under lat and lng. They are
 * kept as doubles: parsed with US number rules on the way in and turned back into text on the way
 * out. The Parcel constructor follows writeToParcel field by field, so the two must change
 * together. The static getIconNumber counts SERVICE stops up to a given position in a list.
 */
package com.evnetra.drivin.app.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.VisibleForTesting;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.List;
import java.util.Locale;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Order implements Parcelable, Serializable {

    /**
     * These are compared against getType. getIconNumber counts only entries equal to
     * ORDER_TYPE_SERVICE.
     */
    public static final String ORDER_TYPE_WAREHOUSE = "WAREHOUSE";
    public static final String ORDER_TYPE_SERVICE = "SERVICE";

    public static final Creator<Order> CREATOR = new Creator<Order>() {
        @Override
        public Order createFromParcel(Parcel source) {
            return new Order(source);
        }

        @Override
        public Order[] newArray(int size) {
            return new Order[size];
        }
    };
    private String mId;
    private String mType;
    private String mName;
    private String mDeliveryTime;
    /**
     * Filled from the time_window JSON array. Its length is whatever the JSON or the Parcel
     * supplies.
     */
    private String[] mTimeWindow;
    private String mObservations;
    private double mLatitude;
    private double mLongitude;
    private String mVolume;
    private String mAddressId;
    private int mServiceTime;
    private int mPosition;
    private int mStatus;
    private int mRouteId;

    private boolean mAppConfirm;


    public Order() {
        super();
    }

    /**
     * Leaves id, type and observations null and sets the address id to an empty string, so code
     * that needs an id or a type cannot rely on instances built here.
     */
    @VisibleForTesting
    public Order (String name, String deliveryTime, String[] timeWindow, double latitude, double longitude,
                  String volume, int serviceTime, int position, boolean appConfirm, int status, int routeId) {
        this.mName = name;
        this.mDeliveryTime = deliveryTime;
        this.mTimeWindow = timeWindow;
        this.mLatitude = latitude;
        this.mLongitude = longitude;
        this.mVolume = volume;
        this.mServiceTime = serviceTime;
        this.mPosition = position;
        this.mAddressId ="";
        this.mAppConfirm = appConfirm;
        this.mStatus = status;
        this.mRouteId = routeId;
    }

    public Order(Parcel in) {
        mId = in.readString();
        mType = in.readString();
        mName = in.readString();
        mDeliveryTime = in.readString();
        // createStringArray builds an array of the parceled length, or null if none was written.
        mTimeWindow = in.createStringArray();
        mObservations = in.readString();
        mLatitude = in.readDouble();
        mLongitude = in.readDouble();
        mVolume = in.readString();
        mServiceTime = in.readInt();
        mPosition = in.readInt();
        mAddressId = in.readString();
        mAppConfirm = in.readByte() != 0;
        mStatus = in.readInt();
        mRouteId = in.readInt();
    }

    @JsonProperty("id")
    public String getId() {
        return mId;
    }

    @JsonProperty("id")
    public void setId(String id) {
        mId = id;
    }

    @JsonProperty("type")
    public String getType() {
        return mType;
    }

    @JsonProperty("type")
    public void setType(String type) {
        mType = type;
    }

    @JsonProperty("name")
    public String getName() {
        return mName;
    }

    @JsonProperty("name")
    public void setName(String name) {
        mName = name;
    }
    @JsonProperty("delivery_time")
    public String getDeliveryTime() {
        return mDeliveryTime;
    }
    @JsonProperty("delivery_time")
    public void setDeliveryTime(String deliveryTime) {
        mDeliveryTime = deliveryTime;
    }

    @JsonProperty("time_window")
    public String[] getTimeWindow() {
        return mTimeWindow;
    }
    @JsonProperty("time_window")
    public void setTimeWindow(String[] timeWindow) {
        mTimeWindow = timeWindow;
    }

    @JsonProperty("observation")
    public String getObservations() {
        return mObservations;
    }
    @JsonProperty("observation")
    public void setObservations(String observations) {
        mObservations = observations;
    }

    /**
     * A numeric accessor for app code. JSON reads and writes lat through the string getter and
     * setter instead.
     */
    public double getLatitude() {
        return mLatitude;
    }

    @JsonProperty("lat")
    public String getLatitudeString() {
        // String concatenation uses Double.toString, so -33.45 becomes "-33.45" and an unset value
        // becomes "0.0".
        return ""+mLatitude;
    }

    @JsonProperty("lat")
    public void setLatitude(String latitude)throws ParseException {
        // Parses with US conventions ('.' as the decimal point, ',' for grouping), so "-33.4569"
        // gives -33.4569 on any device locale. Text after a leading number is ignored, and a
        // string that does not start with a number throws ParseException.
        mLatitude = NumberFormat.getInstance(Locale.US).parse(latitude).doubleValue();
    }

    public double getLongitude() {
        return  mLongitude;
    }

    @JsonProperty("lng")
    public String getLongitudeString() {
        return ""+mLongitude;
    }

    @JsonProperty("lng")
    public void setLongitude(String longitude) throws ParseException{
        // Follows the same parsing rules as setLatitude.
        mLongitude = NumberFormat.getInstance(Locale.US).parse(longitude).doubleValue();
    }

    @JsonProperty("volume")
    public String getVolume() {
        return mVolume;
    }
    @JsonProperty("volume")
    public void setVolume(String volume) {
        mVolume = volume;
    }

    @JsonProperty("service_time")
    public int getServiceTime() {
        return mServiceTime;
    }
    @JsonProperty("service_time")
    public void setServiceTime(int serviceTime) {
        mServiceTime = serviceTime;
    }
    @JsonProperty("position")
    public int getPosition() {
        return mPosition;
    }

    @JsonProperty("position")
    public void setPosition(int position) {
        mPosition= position;
    }

    @JsonProperty("status")
    public int getStatus() {
        return mStatus;
    }

    @JsonProperty("status")
    public void setStatus(int status) {
        mStatus = status;
    }

    @JsonProperty("route_id")
    public int getRouteId() {
        return mRouteId;
    }

    /**
     * The setter name differs from the getter, but the annotation binds both to route_id.
     */
    @JsonProperty("route_id")
    public void setmRouteId(int routeId) {
        mRouteId = routeId;
    }

    @JsonProperty("app_confirmed")
    public boolean getAppConfirm() {
        return mAppConfirm;
    }

    @JsonProperty("app_confirmed")
    public void setAppConfirm(boolean confirm) {
        mAppConfirm = confirm;
    }

    @JsonProperty("address_id")
    public String getAddressId() {
        return mAddressId;
    }

    @JsonProperty("address_id")
    public void setAddressId(String mAddressId) {
        this.mAddressId = mAddressId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mId);
        dest.writeString(this.mType);
        dest.writeString(this.mName);
        dest.writeString(this.mDeliveryTime);
        // May be null or of any length; the read side sizes the array from the parcel.
        dest.writeStringArray(this.mTimeWindow);
        dest.writeString(this.mObservations);
        dest.writeDouble(this.mLatitude);
        dest.writeDouble(this.mLongitude);
        dest.writeString(this.mVolume);
        dest.writeInt(this.mServiceTime);
        dest.writeInt(this.mPosition);
        dest.writeString(this.mAddressId);
        dest.writeInt(mAppConfirm ? 1 : 0);
        dest.writeInt(this.mStatus);
        dest.writeInt(this.mRouteId);
    }

    // Counts the SERVICE orders among the first i + 1 entries of the list
    public static int getIconNumber(List<Order> orden, int i) {
        int number = 0;
        // The bound is inclusive, so i must be below the list size, and every entry up to i needs
        // a non-null type. For example, with types SERVICE, WAREHOUSE, SERVICE the result is 2 for
        // i = 2 and 1 for i = 1.
        for (int j=0; j<=i; j++) {
            if (orden.get(j).getType().equals(Order.ORDER_TYPE_SERVICE)) {
                number++;
            }
        }
        return number;
    }
}
