/*
 * Realm-persisted record that can also be Java-serialized, holding a list of guide strings,
 * integer codes, address and recipient text and short labels. Each field is exposed through a
 * plain getter and setter pair. Instances are collected in a RetiroFinalObject's list. Nothing
 * here validates or derives values, so each field holds exactly what its last setter stored.
 */
package com.evnetra.drivin.app.realmObjects;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.io.Serializable;

public class RetiroCxp extends RealmObject implements Serializable {

    private RealmList<String> guides;
    /**
     * Realm uses field names as column names, so renaming any of these changes the stored schema.
     */
    private int type_;
    private int order_id;
    /**
     * Until a setter runs, the int fields default to 0 and the String fields to null.
     */
    private int producto, cobertura, servicio, count;
    private String calle, numero, complemento, destinatario, ot;
    private String short_cobertura, short_servicio;

    /**
     * Realm needs this public no-argument constructor. Starting guides as an empty list means an
     * object created with new returns a usable list from getGuides instead of null, unless
     * setGuides is later given null.
     */
    public RetiroCxp() {
        guides = new RealmList<>();
    }

    public int getType_() {
        return type_;
    }
    public void setType_(int type_) {
        this.type_ = type_;
    }
    public int getOrder_id() {
        return order_id;
    }
    public void setOrder_id(int order_id) {
        this.order_id = order_id;
    }
    public int getProducto() {
        return producto;
    }
    public void setProducto(int producto) {
        this.producto = producto;
    }
    public int getCobertura() {
        return cobertura;
    }
    public void setCobertura(int cobertura) {
        this.cobertura = cobertura;
    }
    public int getServicio() {
        return servicio;
    }
    public void setServicio(int servicio) {
        this.servicio = servicio;
    }
    public String getCalle() {
        return calle;
    }
    public void setCalle(String calle) {
        this.calle = calle;
    }
    public String getNumero() {
        return numero;
    }
    public void setNumero(String numero) {
        this.numero = numero;
    }
    public String getComplemento() {
        return complemento;
    }
    public void setComplemento(String complemento) {
        this.complemento = complemento;
    }
    public String getDestinatario() {
        return destinatario;
    }
    public void setDestinatario(String destinatario) {
        this.destinatario = destinatario;
    }
    public String getOt() {
        return ot;
    }
    public void setOt(String ot) {
        this.ot = ot;
    }
    public int getCount() {
        return count;
    }
    public void setCount(int count) {
        this.count = count;
    }
    public String getShort_cobertura() {
        return short_cobertura;
    }
    public void setShort_cobertura(String short_cobertura) {
        this.short_cobertura = short_cobertura;
    }
    public String getShort_servicio() {
        return short_servicio;
    }
    public void setShort_servicio(String short_servicio) {
        this.short_servicio = short_servicio;
    }
    /**
     * On a managed object this returns the live Realm list, so changes to it must be made inside a
     * write transaction.
     */
    public RealmList<String> getGuides() {
        return guides;
    }
    public void setGuides(RealmList<String> guides) {
        this.guides = guides;
    }
}
