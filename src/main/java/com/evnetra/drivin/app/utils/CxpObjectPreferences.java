/*
 * Persists two separate lists of CxpObject, products and services, as Gson JSON strings under two
 * keys of one private SharedPreferences file, and reads them back. Each setter overwrites its key
 * with apply, so the write reaches disk asynchronously. Each getter deserializes the stored string
 * into a new list. The lists never share a key, so setting one leaves the other untouched.
 */
package com.evnetra.drivin.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnetra.drivin.app.CxpObject;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class CxpObjectPreferences {

    private static final String SHARED_NAME = "pref.name.cxp";
    private static final String SHARED_PRODUCTOS = "pref.prodcuctos";
    private static final String SHARED_SERVICIOS = "pref.servicios";

    private final SharedPreferences prefs;
    private Context context;

    public CxpObjectPreferences(Context context) {
        prefs = context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
    }

    public void setCxpObjectProductos(ArrayList<CxpObject> cxpElements){
        // The anonymous TypeToken subclass keeps the generic element type, so Gson writes and
        // later rebuilds ArrayList<CxpObject> rather than a raw list of maps.
        Type listType = new TypeToken<ArrayList<CxpObject>>() {}.getType();
        String stringCxpObject = new Gson().toJson(cxpElements, listType);

        prefs.edit().putString(SHARED_PRODUCTOS, stringCxpObject).apply();
    }

    public ArrayList<CxpObject> getCxpObjectProductos(){

        Type listType = new TypeToken<ArrayList<CxpObject>>() {}.getType();
        String stringCxpObject = prefs.getString(SHARED_PRODUCTOS, "");

        // An empty string means nothing was stored under the key, so callers get null rather than
        // an empty list and must check for it.
        if(stringCxpObject.equals("")){
            return null;
        }

        ArrayList<CxpObject> cxpObjects = new Gson().fromJson(stringCxpObject, listType);

        return cxpObjects;
    }

    public void setCxpObjectServicios(ArrayList<CxpObject> cxpElements){
        Type listType = new TypeToken<ArrayList<CxpObject>>() {}.getType();
        String stringCxpObject = new Gson().toJson(cxpElements, listType);

        prefs.edit().putString(SHARED_SERVICIOS, stringCxpObject).apply();
    }

    public ArrayList<CxpObject> getCxpObjectServicios(){

        Type listType = new TypeToken<ArrayList<CxpObject>>() {}.getType();
        String stringCxpObject = prefs.getString(SHARED_SERVICIOS, "");

        if(stringCxpObject.equals("")){
            return null;
        }

        ArrayList<CxpObject> cxpObjects = new Gson().fromJson(stringCxpObject, listType);

        return cxpObjects;
    }

}
