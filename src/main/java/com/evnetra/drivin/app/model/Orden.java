/*
 * Holds one order as it is exchanged in JSON through Jackson and passed between Android components
 * as a Parcel. Each JSON key is bound to a getter and setter pair through @JsonProperty, and
 * unknown keys are skipped on read. The Parcel constructor and writeToParcel must handle the
 * fields in exactly the same order and with matching types, because a Parcel is a flat stream with
 * no field names. Adding a field therefore means adding it at the same position in both. Nullable
 * Integer and Double fields are flattened to 0 when parceled, so they come back as 0 rather than
 * null. The one exception is reason_id, which the reader maps back to null.
 */
package com.evnetra.drivin.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Lets Jackson skip JSON keys that have no matching property instead of failing the whole read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Orden implements Parcelable, Serializable {


    /**
     * Android finds this static field by name to rebuild instances, and each createFromParcel call
     * consumes the fields in the order writeToParcel wrote them.
     */
    public static final Creator<Orden> CREATOR = new Creator<Orden>() {
        @Override
        public Orden createFromParcel(Parcel source) {
            return new Orden(source);
        }

        @Override
        public Orden[] newArray(int size) {
            return new Orden[size];
        }
    };
    /**
     * Stays null until set. getImages hides this by returning a new empty list.
     */
    private ArrayList<String> mImages;
    private boolean mHasImages;
    private String mCode;
    private int mId;
    private int mService_time;
    private int mOrder_status_id;
    /**
     * Null means no reason. In a Parcel, 0 stands for null, so a reason id of 0 reads back as
     * null.
     */
    private Integer mReason_id;
    /**
     * Written to a Parcel as 0 when null and read back as 0, not as null.
     */
    private Integer mOrderTypeId;
    private ArrayList<Product> mProducts;
    private ArrayList<DrivinPickup> drivin_pickups;
    /**
     * Boxed so that JSON can leave it null. Both getLatitude and writeToParcel turn null into 0.0.
     */
    private Double mLatitude;
    private Double mLongitude;
    /**
     * Kept as text. When it is null, getEditedTimestamp reports the current time instead of
     * storing one.
     */
    private String mEditedTimestamp;

    private int mUnits_1;
    private int mUnits_2;
    private int mUnits_3;
    private double mSpeed;
    private float mAccuracy;
    private String tipo_visita;
    private String ot_cod;
    private String ot_pod;
    private String cod_servicio;
    private String cod_producto;
    private String cod_planilla;
    private double mto_cod;
    private double mto_efectivo;
    private double mto_cheque;

    private String mRecorrido;
    private String mTCCname;
    private String mService;
    private long mLocationTimestamp;

    public Orden() {
        super();
    }

    /**
     * Reads fields in the exact sequence writeToParcel writes them. Any reordering or type change
     * on one side shifts every later read.
     */
    public Orden(Parcel in) {
        mId = in.readInt();
        mCode = in.readString();
        mUnits_1 = in.readInt();
        mUnits_2 = in.readInt();
        mUnits_3 = in.readInt();
        mService_time = in.readInt();
        // A written 0 marks a null reason: reason 5 is written as 5 and read back as 5, while null
        // is written as 0 and read back as null.
        int reason = in.readInt();
        mReason_id = (reason == 0) ? null: reason;
        mOrder_status_id = in.readInt();
        // readArrayList needs the element class's loader to rebuild custom items such as Product.
        mProducts = in.readArrayList(Product.class.getClassLoader());
        mImages = in.readArrayList(String.class.getClassLoader());
        mHasImages = in.readByte() != 0;
        // Unboxed into the Integer as is, so an order type that was null before parceling arrives
        // as 0.
        mOrderTypeId = in.readInt();
        mSpeed = in.readDouble();
        mAccuracy = in.readFloat();
        tipo_visita = in.readString();
        ot_cod = in.readString();
        ot_pod = in.readString();
        cod_servicio = in.readString();
        cod_producto = in.readString();
        cod_planilla = in.readString();
        mRecorrido = in.readString();
        mto_cod = in.readDouble();
        mto_efectivo = in.readDouble();
        mto_cheque = in.readDouble();
        // Both coordinates were written as 0 when null, so a missing coordinate reads back as 0.0,
        // the same value the getters would have reported.
        mLatitude = in.readDouble();
        mLongitude = in.readDouble();
        mEditedTimestamp = in.readString();
        mTCCname = in.readString();
        mService = in.readString();
        mLocationTimestamp = in.readLong();
        drivin_pickups = in.readArrayList(DrivinPickup.class.getClassLoader());
    }

    @JsonProperty("pod_lat")
    public Double getLatitude() {
        // Never returns null: a missing pod_lat is serialized as 0.0.
        return (mLatitude == null) ? 0.0 : mLatitude;
    }

    @JsonProperty("pod_lat")
    public void setLatitude(Double latitude) {
        mLatitude = latitude;
    }

    @JsonProperty("pod_lng")
    public Double getLongitude() {
        return  (mLongitude == null) ? 0.0 : mLongitude;
    }
    @JsonProperty("pod_lng")
    public void setLongitude(Double longitude) {
        mLongitude = longitude;
    }

    @JsonProperty("edited_timestamp")
    public String getEditedTimestamp() {
        // With no stored value it returns the current epoch milliseconds as a string, so two calls
        // can return different values. Nothing is saved in the field. The GMT zone has no effect
        // on getTimeInMillis, which does not depend on the zone.
        if (mEditedTimestamp == null) {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            return String.valueOf(cal.getTimeInMillis());
        }
        return mEditedTimestamp;
    }

    @JsonProperty("edited_timestamp")
    public void setEditedTimestamp(String timestamp) {
        mEditedTimestamp = timestamp;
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

    @JsonProperty("units_1")
    public int getUnits_1() {
        return mUnits_1;
    }

    @JsonProperty("units_1")
    public void setUnits_1(int units_1) {
        mUnits_1 = units_1;
    }

    @JsonProperty("units_2")
    public int getUnits_2() {
        return mUnits_2;
    }

    @JsonProperty("units_2")
    public void setUnits_2(int units_2) {
        mUnits_2 = units_2;
    }

    @JsonProperty("units_3")
    public int getUnits_3() {
        return mUnits_3;
    }

    @JsonProperty("units_3")
    public void setUnits_3(int units_3) {
        mUnits_3 = units_3;
    }

    @JsonProperty("service_time")
    public int getService_time() {
        return mService_time;
    }

    @JsonProperty("service_time")
    public void setService_time(int service_time) {
        mService_time = service_time;
    }

    @JsonProperty("reason_id")
    public Integer getReason_id() {
        return mReason_id;
    }

    @JsonProperty("reason_id")
    public void setReason_id(Integer mReason_id) {
        this.mReason_id = mReason_id;
    }

    @JsonProperty("order_status_id")
    public int getOrder_status_id() {
        return mOrder_status_id;
    }

    @JsonProperty("order_status_id")
    public void setOrder_status_id(int order_status_id) {
        mOrder_status_id = order_status_id;
    }

    /**
     * The getter name getProductos and the setter name setItems differ, but both are bound to the
     * items key by the annotation.
     */
    @JsonProperty("items")
    public ArrayList<Product> getProductos() {
        return mProducts;
    }

    @JsonProperty("items")
    public void setItems(ArrayList<Product> productos) {
        mProducts = productos;
    }

    @JsonProperty("images")
    public ArrayList<String> getImages() {
        // When no list was set, the caller gets a new empty list. Adding to it does not attach it
        // to this order.
        return mImages != null ? mImages : new ArrayList<String>();
    }

    /**
     * Stored separately from the images list. Nothing here derives it from whether images is
     * empty.
     */
    @JsonProperty("has_images")
    public void setHasImages(boolean hasImages) { mHasImages = hasImages; }

    @JsonProperty("has_images")
    public boolean getHasImages() { return mHasImages; }

    @JsonProperty("images")
    public void setImages(ArrayList<String> mImages) {
        this.mImages = mImages;
    }

    @JsonProperty("order_type_id")
    public Integer getOrderTypeId() {
        return mOrderTypeId;
    }
    @JsonProperty("order_type_id")
    public void setOrderTypeId(Integer order_type) {
        mOrderTypeId = order_type;
    }

    @JsonProperty("speed")
    public double getmSpeed() {
        return mSpeed;
    }

    @JsonProperty("speed")
    public void setmSpeed(double mSpeed) {
        this.mSpeed = mSpeed;
    }

    @JsonProperty("accuracy")
    public float getmAccuracy() {
        return mAccuracy;
    }

    @JsonProperty("accuracy")
    public void setmAccuracy(float mAccuracy) {
        this.mAccuracy = mAccuracy;
    }

    @JsonProperty("order_sub_type")
    public String getTipo_visita() {
        return tipo_visita;
    }

    @JsonProperty("order_sub_type")
    public void setTipo_visita(String tipo_visita) {
        this.tipo_visita = tipo_visita;
    }

    @JsonProperty("custom_1")
    public String getOt_cod() {
        return ot_cod;
    }

    @JsonProperty("custom_1")
    public void setOt_cod(String ot_cod) {
        this.ot_cod = ot_cod;
    }

    @JsonProperty("custom_2")
    public String getOt_pod() { return ot_pod; }

    @JsonProperty("custom_2")
    public void setOt_pod(String ot_pod) {  this.ot_pod = ot_pod; }

    @JsonProperty("custom_3")
    public String getCod_servicio() {
        return cod_servicio;
    }

    @JsonProperty("custom_3")
    public void setCod_servicio(String cod_servicio) {
        this.cod_servicio = cod_servicio;
    }

    @JsonProperty("custom_4")
    public String getCod_producto() {
        return cod_producto;
    }

    @JsonProperty("custom_4")
    public void setCod_producto(String cod_producto) {
        this.cod_producto = cod_producto;
    }

    @JsonProperty("custom_5")
    public String getCod_planilla() {
        return cod_planilla;
    }

    @JsonProperty("custom_5")
    public void setCod_planilla(String cod_planilla) {
        this.cod_planilla = cod_planilla;
    }

    @JsonIgnoreProperties("custom_6")
    public String getmRecorrido() {
        return mRecorrido;
    }

    @JsonIgnoreProperties("custom_6")
    public void setmRecorrido(String mRecorrido) {
        this.mRecorrido = mRecorrido;
    }

    /**
     * The number_1 to number_3 keys map to the three double amounts, which default to 0.0 when
     * absent.
     */
    @JsonProperty("number_1")
    public double getMto_cod() {
        return mto_cod;
    }

    @JsonProperty("number_1")
    public void setMto_cod(double mto_cod) {
        this.mto_cod = mto_cod;
    }

    @JsonProperty("number_2")
    public double getMto_efectivo() {
        return mto_efectivo;
    }

    @JsonProperty("number_2")
    public void setMto_efectivo(double mto_efectivo) {
        this.mto_efectivo = mto_efectivo;
    }

    @JsonProperty("number_3")
    public double getMto_cheque() {
        return mto_cheque;
    }

    @JsonProperty("number_3")
    public void setMto_cheque(double mto_cheque) {
        this.mto_cheque = mto_cheque;
    }

    @JsonProperty("custom_7")
    public String getmTCCname() {
        return mTCCname;
    }

    @JsonProperty("custom_7")
    public void setmTCCname(String mTCCname) {
        this.mTCCname = mTCCname;
    }

    @JsonProperty("custom_8")
    public String getmService() {
        return mService;
    }

    @JsonProperty("custom_8")
    public void setmService(String mService) {
        this.mService = mService;
    }

    @JsonProperty("location_timestamp")
    public long getmLocationTimestamp() {
        return mLocationTimestamp;
    }

    @JsonProperty("location_timestamp")
    public void setmLocationTimestamp(long mLocationTimestamp) {
        this.mLocationTimestamp = mLocationTimestamp;
    }

    /**
     * Has no annotation, so Jackson binds this pair by its bean name, drivin_pickups.
     */
    public ArrayList<DrivinPickup> getDrivin_pickups() {
        return drivin_pickups;
    }

    public void setDrivin_pickups(ArrayList<DrivinPickup> drivin_pickups) {
        this.drivin_pickups = drivin_pickups;
    }

    /**
     * Returns 0 because no file descriptors are written into the Parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mId);
        dest.writeString(this.mCode);
        dest.writeInt(this.mUnits_1);
        dest.writeInt(this.mUnits_2);
        dest.writeInt(this.mUnits_3);
        dest.writeInt(this.mService_time);
        // A null reason is written as 0, which the Parcel constructor turns back into null.
        dest.writeInt((this.mReason_id == null) ? 0 : this.mReason_id);
        dest.writeInt(this.mOrder_status_id);
        dest.writeList(this.mProducts);
        dest.writeList(this.mImages);
        dest.writeByte((byte) (this.mHasImages ? 1 : 0));
        // A null order type is also written as 0, but the reader keeps it as 0.
        dest.writeInt((this.mOrderTypeId != null) ? this.mOrderTypeId : 0);
        dest.writeDouble(this.mSpeed);
        dest.writeFloat(this.mAccuracy);
        dest.writeString(this.tipo_visita);
        dest.writeString(this.ot_cod);
        dest.writeString(this.ot_pod);
        dest.writeString(this.cod_servicio);
        dest.writeString(this.cod_producto);
        dest.writeString(this.cod_planilla);
        dest.writeString(this.mRecorrido);
        dest.writeDouble(this.mto_cod);
        dest.writeDouble(this.mto_efectivo);
        dest.writeDouble(this.mto_cheque);
        dest.writeDouble((this.mLatitude == null) ? 0 : this.mLatitude);
        dest.writeDouble((this.mLongitude != null) ? this.mLongitude : 0);
        dest.writeString(this.mEditedTimestamp);
        dest.writeString(this.mTCCname);
        dest.writeString(this.mService);
        dest.writeLong(this.mLocationTimestamp);
        // writeList records each element with its type, and the reader decodes the elements with
        // the DrivinPickup class loader.
        dest.writeList(this.drivin_pickups);
    }
}
