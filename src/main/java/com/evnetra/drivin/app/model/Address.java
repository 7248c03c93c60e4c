/*
 * Represents one stop of a route, either a service address or a deposit. Jackson fills it from
 * JSON by matching snake_case keys to the annotated getter and setter pairs, and Android passes it
 * between components as a Parcel. The Parcel constructor and writeToParcel copy most fields in one
 * fixed order that both sides must share. Order-based helpers read the results list: getOrders
 * pulls each result's order, and getKPI reduces those orders to summary numbers. The static
 * helpers work over a whole ordered route: getIconNumber counts service stops up to a position,
 * and setAvailable marks which stops are open, using their neighbours, authorization and distance
 * from the device.
 */
package com.evnetra.drivin.app.model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.evnetra.drivin.app.CxpObjectToSend;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * Unknown JSON keys are skipped, so the payload can carry fields this class has no property for.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Address implements Parcelable, Serializable {
    /**
     * Compared after upper-casing with ORDER_TYPE_SERVICE and ORDER_TYPE_WAREHOUSE by
     * getIconNumber and isDeposit, so it must be non-null before either runs.
     */
    private String mType;
    private int mId;
    private String mCode;
    private String mAddress_1;
    private String mAddress_2;
    /**
     * Stored as float and widened to double when getLocation copies it into a Location.
     */
    private float mLat;
    private float mLng;
    private String mName;
    private int mPosition;
    private int mOriginalPosition;
    private String mDelivery_time;
    private String mDelivery_time_human;
    /**
     * Holds the human-readable start string mapped from time_window_start_human; getKPI joins it
     * with the end string.
     */
    private String mTimeWindowStart;
    private String mTimeWindowEnd;
    private ArrayList<String> mImages;
    private ArrayList<Result> mResults;
    private String mSignature;
    private String mComment;
    private boolean mClosed;
    private int mVRT;
    private int mTripNumber;
    /**
     * When null, getEditedTimestamp substitutes the current time instead of returning null.
     */
    private String mEditedTimestamp;
    /**
     * The two update flags start false and mIsGeoref starts true, so a stop counts as
     * georeferenced unless the JSON says otherwise; setAvailable checks that flag before its
     * distance test.
     */
    private boolean mShouldUpdate = false;
    private boolean mShouldUpdateAddress = false;
    private boolean mIsGeoref = true;
    private boolean mRevisit;
    private boolean mHasImage;
    private boolean mHasImageRejected;
    private boolean mHasImagePod;
    private boolean mHasSignature;
    private boolean mHasCustomFields;
    private int mAddressScenarioId;
    private int mAddressScenarioIdClone;
    /**
     * Starts as an empty list, but the Parcel constructor and setCustomFields replace it with
     * whatever they are given.
     */
    private ArrayList<CustomField> mCustomFields = new ArrayList<>();
    private String mPhone;
    private String mContactName;
    private String mContactPhone;
    private String mContactEmail;
    private ArrayList<Integer> mOrderTypeIds;
    private String mStartDateTime;
    private String mTCCcode;
    private String mAreaLevel3;
    private String mClientType;
    /**
     * Has no JsonProperty; Jackson derives the key address_name from the getter and setter names.
     */
    private String address_name;

    /**
     * Mapped to the pickups key and not written to the Parcel, so a copy rebuilt from a Parcel
     * starts with this empty list.
     */
    private ArrayList<CxpObjectToSend> retiroCxpList = new ArrayList<>();
    /**
     * List of window objects, separate from the two human-readable window strings above.
     */
    private ArrayList<Time_windows> time_windows;
    private boolean has_pending_authorize;
    /**
     * Boxed so it can hold three states: null, true and false; the Parcel encodes them as -1, 1
     * and 0.
     */
    private Boolean authorize_visit;

    /**
     * Computed by setAvailable rather than read from the payload; its getter is excluded from
     * JSON.
     */
    private boolean is_available;

    /**
     * Selection state kept out of JSON and out of the Parcel, so it resets to false on a Parcel
     * round trip.
     */
    @JsonIgnore
    public boolean isSelected() {
        return isSelected;
    }

    @JsonIgnore
    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    private boolean isSelected = false;

    public Address() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or moving a
     * field in one method without the other makes each later read consume data meant for a
     * different field.
     */
    public Address(Parcel in) {
        mType = in.readString();
        mId = in.readInt();
        mCode = in.readString();
        mAddress_1 = in.readString();
        mAddress_2 = in.readString();
        mLat = in.readFloat();
        mLng = in.readFloat();
        mName = in.readString();
        mPosition = in.readInt();
        mDelivery_time = in.readString();
        mDelivery_time_human = in.readString();
        // Passing Result's class loader lets the Parcel rebuild the list elements that writeList
        // stored.
        mResults = in.readArrayList(Result.class.getClassLoader());
        mTimeWindowStart = in.readString();
        mTimeWindowEnd = in.readString();

        mImages = in.readArrayList(String.class.getClassLoader());
        mSignature = in.readString();
        mComment = in.readString();

        // Any nonzero value means closed.
        mClosed = (in.readByte() != 0);

        mPhone = in.readString();

        mVRT = in.readInt();
        mTripNumber = in.readInt();

        mEditedTimestamp = in.readString();
        mStartDateTime = in.readString();

        mRevisit = in.readByte() != 0;
        mContactPhone = in.readString();
        mContactEmail = in.readString();
        mContactName = in.readString();
        mHasImage = in.readByte() != 0;
        mHasImageRejected = in.readByte() != 0;
        mHasImagePod = in.readByte() != 0;
        mHasSignature = in.readByte() != 0;
        mHasCustomFields = in.readByte() != 0;
        mAddressScenarioId = in.readInt();
        mAddressScenarioIdClone = in.readInt();

        mOriginalPosition = in.readInt();
        mShouldUpdate = (in.readByte() != 0);
        mShouldUpdateAddress = (in.readByte() != 0);
        mIsGeoref = (in.readByte() != 0);

        mOrderTypeIds = in.readArrayList(Integer.class.getClassLoader());

        mCustomFields = in.readArrayList(CustomField.class.getClassLoader());

        mTCCcode = in.readString();

        mAreaLevel3 = in.readString();
        mClientType = in.readString();

        time_windows = in.readArrayList(Time_windows.class.getClassLoader());
        address_name = in.readString();

        has_pending_authorize = in.readByte() != 0;
        // The int is 1 for true, 0 for false, or -1 for a null value; getBooleanNullableValue
        // turns -1 back into null.
        int authorizeVisitValue = in.readInt();
        authorize_visit = getBooleanNullableValue(authorizeVisitValue);
            
    }

    /**
     * Reduces this stop's orders to four entries: orders_count, time_windows as "start - end",
     * service_time as the largest single order's service time (not a sum), and Kg as the sum of
     * units_1. Example: orders with service times 10 and 25 and units 3.5 and 2 give orders_count
     * 2, service_time 25 and Kg 5.5. With no results the values are 0, 0 and 0.0.
     */
    @JsonIgnore
    public HashMap<String, Object>getKPI(){
        HashMap<String, Object> kpis = new HashMap<>();
        ArrayList<Orden> orders = getOrders();
        // A null start or end string is concatenated as the text "null".
        String timeWindows = getTimeWindowStartHuman()+" - "+getTimeWindowEndHuman();
        int serviceTime = 0;
        double kgs = 0;
        for(Orden order : orders){
            serviceTime = Math.max(serviceTime,order.getService_time());
            kgs+=order.getUnits_1();
        }
        kpis.put("orders_count",orders.size());
        kpis.put("time_windows", timeWindows);
        kpis.put("service_time",serviceTime);
        kpis.put("Kg",kgs);
        return kpis;
    }

    /**
     * Type values are compared after upper-casing: DEPOSIT marks a warehouse stop and ADDRESS
     * marks a service stop.
     */
    public static final String ORDER_TYPE_WAREHOUSE = "DEPOSIT";
    public static final String ORDER_TYPE_SERVICE = "ADDRESS";
    public static final String CLIENT_TYPE_ATACAMA = "atacama";

    /**
     * Returns one entry per Result, in result order, with whatever getOrden yields. Going through
     * getResults means a null results list gives an empty list.
     */
    @JsonIgnore
    public ArrayList<Orden> getOrders() {
        ArrayList<Orden> orders = new ArrayList<>();
        for (Result result : getResults()) orders.add(result.getOrden());
        return orders;
    }

    /**
     * Replaces each result's order by index, so orders needs at least as many entries as there are
     * results; extra entries are ignored. With no stored results, getResults returns a fresh empty
     * list and nothing changes.
     */
    public void setOrders(ArrayList<Orden> orders) {
        for (int i = 0; i < getResults().size(); i++) {
            Result result = getResults().get(i);
            result.setOrden(orders.get(i));
            getResults().set(i, result);
        }
    }

    /**
     * Counts service stops from index 0 through position inclusive, which gives the 1-based number
     * of a service stop among service stops only. Example: types DEPOSIT, ADDRESS, ADDRESS at
     * position 2 give 2, and a deposit at position 0 gives 0. Position must be below the list
     * size, and every type up to it must be non-null.
     */
    public static int getIconNumber(List<Address> addresses, int position) {
        int counter = 0;
        for (int i = 0; i <= position; i++) {
            if (addresses.get(i).getType().toUpperCase().equals(ORDER_TYPE_SERVICE)) counter++;
        }
        return counter;
    }

    /**
     * Decodes the Parcel encoding of authorize_visit; any value other than 1 or 0 gives null.
     */
    private Boolean getBooleanNullableValue(int i) {
        switch (i) {
            case 1: return true;
            case 0: return false;
            default: return null;
        }
    }

    /**
     * Parcelable requires this static factory to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<Address> CREATOR = new Creator<Address>() {
        @Override
        public Address createFromParcel(Parcel in) {
            return new Address(in);
        }

        @Override
        public Address[] newArray(int size) {
            return new Address[size];
        }
    };

    /**
     * Zero means the Parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the read order of the Parcel constructor; keep the two in step.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mType);
        dest.writeInt(mId);
        dest.writeString(mCode);
        dest.writeString(mAddress_1);
        dest.writeString(mAddress_2);
        dest.writeFloat(mLat);
        dest.writeFloat(mLng);
        dest.writeString(mName);
        dest.writeInt(mPosition);
        dest.writeString(mDelivery_time);
        dest.writeString(mDelivery_time_human);
        dest.writeList(mResults);
        dest.writeString(mTimeWindowStart);
        dest.writeString(mTimeWindowEnd);
        dest.writeList(mImages);
        dest.writeString(mSignature);
        dest.writeString(mComment);
        dest.writeInt(mClosed ? 1 : 0);
        // A null phone is written as an empty string, so after a round trip it reads back as ""
        // rather than null.
        dest.writeString(mPhone != null ? mPhone : "");
        dest.writeInt(mVRT);
        dest.writeInt(mTripNumber);

        dest.writeString(mEditedTimestamp);
        dest.writeString(mStartDateTime);

        dest.writeInt(mRevisit ? 1 : 0);
        dest.writeString(mContactPhone);
        dest.writeString(mContactEmail);
        dest.writeString(mContactName);
        dest.writeInt(mHasImage ? 1 : 0);
        dest.writeInt(mHasImageRejected ? 1 : 0);
        dest.writeInt(mHasImagePod ? 1 : 0);
        dest.writeInt(mHasSignature ? 1 : 0);
        dest.writeInt(mHasCustomFields ? 1 : 0);
        dest.writeInt(mAddressScenarioId);
        dest.writeInt(mAddressScenarioIdClone);
        dest.writeInt(mOriginalPosition);
        dest.writeByte((byte) (mShouldUpdate ? 1 : 0));
        dest.writeByte((byte) (mShouldUpdateAddress ? 1 : 0));
        dest.writeByte((byte) (mIsGeoref ? 1 : 0));
        dest.writeList(mOrderTypeIds);
        dest.writeList(mCustomFields);
        dest.writeString(mTCCcode);
        dest.writeString(mAreaLevel3);
        dest.writeString(mClientType);
        dest.writeList(time_windows);
        dest.writeString(address_name);
        dest.writeInt(has_pending_authorize ? 1 : 0);
        // -1 marks null so the reader can tell it apart from true (1) and false (0).
        if (authorize_visit == null) {
            dest.writeInt(-1); // Null safe
                } else {
                    dest.writeInt(authorize_visit ? 1 : 0);
                }
            }

            @JsonProperty("custom_fields")
            public ArrayList<CustomField> getCustomFields() {
                return mCustomFields;
            }

            @JsonProperty("custom_fields")
            public void setCustomFields(ArrayList<CustomField> customFields) {
                mCustomFields = customFields;
            }

            @JsonProperty("contact_phone")
            public void setContactPhone(String contactPhone) {
                mContactPhone = contactPhone;
            }

            @JsonProperty("contact_email")
            public void setContactEmail(String contactEmail) {
                mContactEmail = contactEmail;
            }

            @JsonProperty("contact_name")
            public void setContactName(String contactName) {
                mContactName = contactName;
            }

            @JsonProperty("contact_phone")
            public String getContactPhone() {
                return mContactPhone;
            }

            @JsonProperty("contact_email")
            public String getContactEmail() {
                return mContactEmail;
            }

            @JsonProperty("contact_name")
            public String getContactName() {
                return mContactName;
            }

            @JsonProperty("should_update_address")
            public void setShouldUpdateAddress(boolean shouldUpdateAddress) {
                mShouldUpdateAddress = shouldUpdateAddress;
            }
            @JsonProperty("should_update_address")
            public boolean getShouldUpdateAddress() {
                return mShouldUpdateAddress;
            }

            @JsonProperty("should_update")
            public void setShouldUpdate(boolean shouldUpdate) {
                mShouldUpdate = shouldUpdate;
            }

            @JsonProperty("should_update")
            public boolean getShouldUpdate() {
                return mShouldUpdate;
            }

            /**
             * When no timestamp is stored, returns the current milliseconds since the epoch as a
             * decimal string. That count does not depend on the GMT zone chosen. Each call then
             * yields a new value, so the JSON always has one; getNullableEditedTimestamp shows
             * whether one was really stored.
             */
            @JsonProperty("edited_timestamp")
            public String getEditedTimestamp() {
                if (null == mEditedTimestamp) {
                    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                    return String.valueOf(cal.getTimeInMillis());
                } else {
                        return mEditedTimestamp;
                }
            }

            /**
             * Excluded from JSON; returns the stored value, null included, for callers that must
             * tell "never edited" apart.
             */
            @JsonIgnore
            public String getNullableEditedTimestamp() {
                return mEditedTimestamp;
            }

            @JsonProperty("edited_timestamp")
            public void setEditedTimestamp(String timestamp) {
                mEditedTimestamp = timestamp;
            }

            @JsonProperty("type")
            public String getType() {
                return mType;
            }

            @JsonProperty("type")
            public void setType(String type) {
                mType = type;
            }

            @JsonProperty("id")
            public int getId() {
                return mId;
            }

            @JsonProperty("id")
            public void setId(int id) {
                mId = id;
            }

            @JsonProperty("code")
            public String getCode() {
                return mCode;
            }

            @JsonProperty("code")
            public void setCode(String code) {
                mCode = code;
            }

            @JsonProperty("address_1")
            public String getAddress_1() {
                return mAddress_1;
            }

            @JsonProperty("address_1")
            public void setAddress_1(String address_1) {
                mAddress_1 = address_1;
            }

            @JsonProperty("address_2")
            public String getAddress_2() {
                return mAddress_2;
            }

            @JsonProperty("address_2")
            public void setAddress_2(String address_2) {
                mAddress_2 = address_2;
            }

            @JsonProperty("lat")
            public float getLat() {
                return mLat;
            }

            @JsonProperty("lat")
            public void setLat(float lat) {
                mLat = lat;
            }

            @JsonProperty("lng")
            public float getLng() {
                return mLng;
            }

            @JsonProperty("lng")
            public void setLng(float lng) {
                mLng = lng;
            }

            /**
             * Reads the same field that the JSON key time_window_start_human fills.
             */
            @JsonProperty("time_window_start_human")
            public String getTimeWindowStartHuman() {
                return mTimeWindowStart;
            }

            @JsonProperty("time_window_start_human")
            public void setTimeWindowStartHuman(String timeWindowStart) {
                mTimeWindowStart = timeWindowStart;
            }

            @JsonProperty("time_window_end_human")
            public String getTimeWindowEndHuman() {
                return mTimeWindowEnd;
            }

            @JsonProperty("time_window_end_human")
            public void setTimeWindowEndHuman(String timeWindowEnd) {
                mTimeWindowEnd = timeWindowEnd;
            }

            @JsonProperty("name")
            public String getName() {
                return mName;
            }

            @JsonProperty("name")
            public void setName(String name) {
                mName = name;
            }

            @JsonProperty("phone")
            public String getPhone() {
                return mPhone;
            }

            @JsonProperty("phone")
            public void setPhone(String phone) {
                mPhone = phone;
            }

            @JsonProperty("position")
            public int getPosition() {
                return mPosition;
            }

            @JsonProperty("position")
            public void setPosition(int position) {
                mPosition = position;
            }

            @JsonProperty("original_position")
            public int getOriginalPosition() {
                return mOriginalPosition;
            }

            @JsonProperty("original_position")
            public void setOriginalPosition(int originalPosition) {
                mOriginalPosition = originalPosition;
            }

            @JsonProperty("delivery_time")
            public String getDelivery_time() {
                return mDelivery_time;
            }

            @JsonProperty("delivery_time")
            public void setDelivery_time(String delivery_time) {
                mDelivery_time = delivery_time;
            }

            /**
             * The JSON signature key maps to mSignature, exposed under a URL-style method name.
             */
            @JsonProperty("signature")
            public String getSignatureUrl() {
                return mSignature;
            }

            /**
             * The capitalised name is not a bean setter name, so Jackson binds it only through the
             * JsonProperty annotation.
             */
            @JsonProperty("signature")
            public void SetSignatureUrl(String signature) {
                mSignature = signature;
            }

            @JsonProperty("delivery_time_human")
            public String getDelivery_time_human() {
                return mDelivery_time_human;
            }

            @JsonProperty("comment")
            public void SetComment(String comment) {
                mComment = comment;
            }

            /**
             * A null comment is returned as an empty string; the stored field stays null.
             */
            @JsonProperty("comment")
            public String getComment() {
                if (null == mComment) return "";
                return mComment;
            }

            @JsonProperty("closed")
            public void setClosed(boolean closed) {
                mClosed = closed;
            }

            @JsonProperty("closed")
            public boolean getClosed() {
                return mClosed;
            }

            @JsonProperty("is_georef")
            public void setIsGeoref(boolean isGeoref) {
                mIsGeoref = isGeoref;
            }

            @JsonProperty("is_georef")
            public boolean getIsGeoref() {
                return mIsGeoref;
            }

            @JsonProperty("delivery_time_human")
            public void setDelivery_time_human(String delivery_time_human) {
                mDelivery_time_human = delivery_time_human;
            }

            /**
             * When null, a new empty list is returned and not stored, so adding to it does not
             * change this address.
             */
            @JsonProperty("images")
            public ArrayList<String> getImages() {
                if (null == mImages) {
                    return new ArrayList<>();
                } else {
                    return mImages;
                }
            }

            @JsonProperty("images")
            public void setImages(ArrayList<String> images) {
                mImages = images;
            }

            /**
             * As with images, the empty list returned for null is not stored; setOrders and
             * getOrders both read through here.
             */
            @JsonProperty("results")
            public ArrayList<Result> getResults() {
                if (mResults == null) {
                    return new ArrayList<>();
                } else {
                    return mResults;
                }
            }

            @JsonProperty("results")
            public void setResults(ArrayList<Result> results) {
                mResults = results;
            }

            /**
             * Bound to the vehicle_result_trip_id key.
             */
            @JsonProperty("vehicle_result_trip_id")
            public void setVRT(int VRT) {
                mVRT = VRT;
            }

            @JsonProperty("vehicle_result_trip_id")
            public int getVRT() {
                return mVRT;
            }

            @JsonProperty("trip_number")
            public void setTripNumber(int tripNumber) {
                mTripNumber = tripNumber;
            }

            @JsonProperty("trip_number")
            public int getTripNumber() {
                return mTripNumber;
            }

            @JsonProperty("revisit")
            public void setRevisit(boolean revisit) {
                mRevisit = revisit;
            }

            @JsonProperty("revisit")
            public boolean getRevisit() {
                return mRevisit;
            }

            @JsonProperty("has_signature")
            public boolean getHasSignature() {
                return mHasSignature;
            }

            @JsonProperty("has_signature")
            public void setHasSignature(boolean hasSignature) {
                mHasSignature = hasSignature;
            }

            @JsonProperty("has_images")
            public boolean getHasImage() {
                return mHasImage;
            }

            @JsonProperty("has_images")
            public void setHasImage(boolean hasImage) {
                mHasImage = hasImage;
            }

            /**
             * These prefixed accessors bind to the has_images_* and has_custom_fields keys only
             * through their annotations.
             */
            @JsonProperty("has_images_rejected")
            public boolean getmHasImageRejected() {
                return mHasImageRejected;
            }

            @JsonProperty("has_images_rejected")
            public void setmHasImageRejected(boolean mHasImageRejected) {
                this.mHasImageRejected = mHasImageRejected;
            }

            @JsonProperty("has_images_pod")
            public boolean getmHasImagePod() {
                return mHasImagePod;
            }

            @JsonProperty("has_images_pod")
            public void setmHasImagePod(boolean mHasImagePod) {
                this.mHasImagePod = mHasImagePod;
            }

            @JsonProperty("has_custom_fields")
            public boolean getmHasCustomFields() {
                return mHasCustomFields;
            }

            @JsonProperty("has_custom_fields")
            public void setmHasCustomFields(boolean mHasCustomFields) {
                this.mHasCustomFields = mHasCustomFields;
            }

            @JsonProperty("address_scenario_id")
            public int getAddressScenarioId() {
                return mAddressScenarioId;
            }

            @JsonProperty("address_scenario_id")
            public void setAddressScenarioId(int addressScenarioId) {
                mAddressScenarioId = addressScenarioId;
            }

            @JsonProperty("address_scenario_id_clone")
            public int getmAddressScenarioIdClone() {
                return mAddressScenarioIdClone;
            }

            @JsonProperty("address_scenario_id_clone")
            public void setmAddressScenarioIdClone(int mAddressScenarioIdClone) {
                this.mAddressScenarioIdClone = mAddressScenarioIdClone;
            }

            @JsonProperty("order_type_id")
            public ArrayList<Integer> getOrderTypeIds() {
                return mOrderTypeIds;
            }

            @JsonProperty("order_type_id")
            public void setOrderTypeIds(ArrayList<Integer> orderTypeIds) {
                mOrderTypeIds = orderTypeIds;
            }

            /**
             * True when the upper-cased type equals DEPOSIT. The result is boxed, and mType must
             * be non-null.
             */
            @JsonIgnore
            public Boolean isDeposit() {
                return mType.toUpperCase().equals(ORDER_TYPE_WAREHOUSE);
            }

            @JsonProperty("start_datetime")
            public String getmStartDateTime() {
                return mStartDateTime;
            }

            @JsonProperty("start_datetime")
            public void setmStartDateTime(String mStartDateTime) {
                this.mStartDateTime = mStartDateTime;
            }

            /**
             * Bound to the pickups key; a deserialized list replaces the default empty one.
             */
            @JsonProperty("pickups")
            public ArrayList<CxpObjectToSend> getRetiroCxpList() {
                return retiroCxpList;
            }

            @JsonProperty("pickups")
            public void setRetiroCxpList(ArrayList<CxpObjectToSend> lista) {
                this.retiroCxpList = lista;
            }

            /**
             * Builds a Location with an empty provider name and only latitude and longitude set;
             * setAvailable measures distances against it.
             */
            @JsonIgnore
            public Location getLocation() {
                Location locationAddress = new Location("");
                locationAddress.setLatitude(getLat());
                locationAddress.setLongitude(getLng());
                return locationAddress;
            }

            /**
             * The JSON client_code key is stored in mTCCcode.
             */
            @JsonProperty("client_code")
            public String getmTCCcode() {
                return mTCCcode;
            }

            @JsonProperty("client_code")
            public void setmTCCcode(String mTCCcode) {
                this.mTCCcode = mTCCcode;
            }

            @JsonProperty("area_level_3")
            public String getmAreaLevel3() {
                return mAreaLevel3;
            }

            @JsonProperty("area_level_3")
            public void setmAreaLevel3(String mAreaLevel3) {
                this.mAreaLevel3 = mAreaLevel3;
            }

            @JsonProperty("client_type")
            public String getmClientType() {
                return mClientType;
            }

            @JsonProperty("client_type")
            public void setmClientType(String mClientType) {
                this.mClientType = mClientType;
            }

            @JsonProperty("time_windows")
            public ArrayList<Time_windows> getTime_windows() {
                return time_windows;
            }

            @JsonProperty("time_windows")
            public void setTime_windows(ArrayList<Time_windows> time_windows) {
                this.time_windows = time_windows;
            }

            /**
             * No annotation; Jackson binds this pair to address_name through the method names.
             */
            public String getAddress_name() {
                return address_name;
            }

            public void setAddress_name(String address_name) {
                this.address_name = address_name;
            }

            @JsonIgnore
            public boolean isIs_available() {
                return is_available;
            }

            public void setIs_available(boolean is_available) {
                this.is_available = is_available;
            }

            /**
             * Without annotations, this flag and authorize_visit bind to JSON keys derived from
             * the method names.
             */
            public boolean isHas_pending_authorize() {
                return has_pending_authorize;
            }

            public void setHas_pending_authorize(boolean has_pending_authorize) {
                this.has_pending_authorize = has_pending_authorize;
            }

            public Boolean getAuthorize_visit() {
                return authorize_visit;
            }

            public void setAuthorize_visit(Boolean authorize_visit) {
                this.authorize_visit = authorize_visit;
            }

            /**
             * Sets is_available on each non-deposit stop in place and returns the same list, or
             * null for null input. Deposits are skipped before the look back at i - 1, so a list
             * whose first entry is a deposit never reads index -1.
             */
            public static ArrayList<Address> setAvailable(ArrayList<Address> addresses, Location currentLocation) {
                if (addresses == null) return addresses;

                for (int i = 0; i < addresses.size(); i++) {
                    Address address = addresses.get(i);
                    if (address.isDeposit()) continue;
                    // A stop is open when it follows a deposit and is not closed itself, when the
                    // stop before it is closed, or when its visit is explicitly authorized.
                    // Example: in DEPOSIT, A, B with nothing closed, A opens via the deposit rule
                    // and B falls through to the distance test.
                    if ((addresses.get(i - 1).isDeposit() && !address.getClosed()) || (addresses.get(i - 1).getClosed()) || ((address.getAuthorize_visit() != null) && address.getAuthorize_visit())) {
                        address.setIs_available(true);
                    } else if (currentLocation != null && address.getIsGeoref() && currentLocation.distanceTo(address.getLocation()) < 500) {
                        address.setIs_available(true);
                    } else {
                        // The flag is written on every pass, so a stop that was open on an earlier
                        // call can close again.
                        address.setIs_available(false);
                    }
                }
                return addresses;
            }
        }
