package com.evnetra.drivin.app;

/**
 * An entry of the CxP settings lists (services, products, hedges): id, name and, for services and
 * hedges, a short name. CxpObjectPreferences keeps lists of them as Gson JSON.
 */
public class CxpObject {
    private int id;
    private String name;
    private String short_name;

    public CxpObject(int id, String name, String short_name) {
        this.id = id;
        this.name = name;
        this.short_name = short_name;
    }

    public CxpObject(int id, String name) {
        this(id, name, null);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getShort_name() {
        return short_name;
    }
}
