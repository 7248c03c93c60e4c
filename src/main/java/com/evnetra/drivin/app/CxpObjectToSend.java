/*
 * Jackson-mapped payload for one pickup, holding product, hedge and service ids, an address, guide
 * codes and a count. Each getter and setter pair carries the same @JsonProperty key, so reading
 * and writing use one JSON name that often differs from the Java field, for example producto maps
 * to "cxp_product_id".
 */
package com.evnetra.drivin.app;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.realm.RealmList;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Extra keys in incoming JSON are skipped rather than failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CxpObjectToSend implements Serializable {

    private int type_;
    private int order_id;
    private int producto;
    private int cobertura;
    private int servicio;
    private int count;

    private String short_cobertura;
    private String short_servicio;
    private String guide_code;
    private String ot;
    private String calle;
    private String numero;
    private String complemento;

    /**
     * Starts empty so an object built through the no-arg constructor, as Jackson does, serializes
     * "guides" as [] when no list is set.
     */
    private ArrayList<String> mGuideList = new ArrayList<>();

    public CxpObjectToSend() {}

    /**
     * Argument order differs from the field groups: each short name follows its id, and guide_code
     * and ot come after the address; several neighbours share a type, so swapped arguments still
     * compile.
     */
    public CxpObjectToSend(int type, int order_id, int producto, int cobertura, String short_cobertura,
                           int servicio, String short_servicio, String calle, String numero, String
                                   complemento, String guide_code, String ot, int count, RealmList<String> guide) {

        this.type_ = type;
        this.order_id = order_id;
        this.producto = producto;
        this.cobertura = cobertura;
        this.short_cobertura = short_cobertura;
        this.servicio = servicio;
        this.short_servicio = short_servicio;
        this.calle = calle;
        this.numero = numero;
        this.complemento = complemento;
        this.guide_code = guide_code;
        this.ot = ot;
        this.count = count;
        // Copies the RealmList's elements into the plain list; a null guide throws
        // NullPointerException from addAll.
        this.mGuideList.addAll(guide);

    }

    /**
     * Stored as type_ but sent and read as "pickup_type".
     */
    @JsonProperty("pickup_type")
    public int getType_() {
        return type_;
    }
    @JsonProperty("pickup_type")
    public void setType_(int type) {
        this.type_ = type;
    }

    @JsonProperty("order_id")
    public int getOrder_id() {
        return order_id;
    }
    @JsonProperty("order_id")
    public void setOrder_id(int order_id) {
        this.order_id = order_id;
    }

    @JsonProperty("cxp_product_id")
    public int getProducto() {
        return producto;
    }
    @JsonProperty("cxp_product_id")
    public void setProducto(int producto) {
        this.producto = producto;
    }

    @JsonProperty("cxp_hedge_id")
    public int getCobertura() {
        return cobertura;
    }
    @JsonProperty("cxp_hedge_id")
    public void setCobertura(int cobertura) {
        this.cobertura = cobertura;
    }

    @JsonProperty("cxp_service_id")
    public int getServicio() {
        return servicio;
    }
    @JsonProperty("cxp_service_id")
    public void setServicio(int servicio) {
        this.servicio = servicio;
    }

    @JsonProperty("address_1")
    public String getCalle() {
        return calle;
    }
    @JsonProperty("address_1")
    public void setCalle(String calle) {
        this.calle = calle;
    }

    @JsonProperty("number")
    public String getNumero() {
        return numero;
    }
    @JsonProperty("number")
    public void setNumero(String numero) {
        this.numero = numero;
    }

    @JsonProperty("address_2")
    public String getComplemento() {
        return complemento;
    }
    @JsonProperty("address_2")
    public void setComplemento(String complemento) {
        this.complemento = complemento;
    }

    /**
     * The single guide code uses "guide", while the whole list uses "guides".
     */
    @JsonProperty("guide")
    public String getGuide_code() {
        return guide_code;
    }
    @JsonProperty("guide")
    public void setGuide_code(String guide_code) {
        this.guide_code = guide_code;
    }

    /**
     * Field ot travels under the JSON key "code".
     */
    @JsonProperty("code")
    public String getOt() {
        return ot;
    }
    @JsonProperty("code")
    public void setOt(String ot) {
        this.ot = ot;
    }


    @JsonProperty("count")
    public int getCount() {
        return count;
    }
    @JsonProperty("count")
    public void setCount(int count) {
        this.count = count;
    }

    @JsonProperty("short_cobertura")
    public String getShort_cobertura() {
        return short_cobertura;
    }
    @JsonProperty("short_cobertura")
    public void setShort_cobertura(String short_cobertura) {
        this.short_cobertura = short_cobertura;
    }

    @JsonProperty("short_servicio")
    public String getShort_servicio() {
        return short_servicio;
    }
    @JsonProperty("short_servicio")
    public void setShort_servicio(String short_servicio) {
        this.short_servicio = short_servicio;
    }

    @JsonProperty("guides")
    public ArrayList<String> getmGuideList() {
        return mGuideList;
    }
    @JsonProperty("guides")
    public void setmGuideList(ArrayList<String> mGuideList) {
        // Stores the list as given, so JSON null or an explicit null replaces the default empty
        // list.
        this.mGuideList = mGuideList;
    }
}
