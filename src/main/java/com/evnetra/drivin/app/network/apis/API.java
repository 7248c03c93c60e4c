package com.evnetra.drivin.app.network.apis;

import android.content.Context;

import com.evnetra.drivin.app.R;

import java.util.Locale;

/**
 * Server endpoints, as paths on the R.string.api_host host. A "%d" stands for the organization id
 * (and for ROUTE_LIST, the scenario id after it).
 */
public enum API {
    LOGIN("/api/mobile/v2/sessions"),
    LOGOUT("/api/mobile/v2/sessions"),
    RESET_PASSWORD("/api/mobile/v2/passwords"),
    CHANGE_PASSWORD("/api/mobile/v2/organizations/%d/password"),
    VEHICLES("/api/mobile/v2/vehicles"),
    SCENARIO_LIST("/api/mobile/v2/organizations/%d/scenarios"),
    ROUTE_LIST("/api/mobile/v2/organizations/%d/scenarios/%d/route"),
    VEHICLE_RESULT("/api/mobile/v2/organizations/%d/vehicle_results"),
    EVENT_TYPES("/api/mobile/v2/organizations/%d/event_types"),
    ADDRESS("/api/mobile/v2/organizations/%d/addresses"),
    OPTIMIZE("/api/mobile/v2/organizations/%d/vehicle_results"),
    OFFLINE_POD("/api/mobile/v2/organizations/%d/offline_pod"),
    TRACKING("/api/mobile/v2/events.json");

    private final String mPath;

    API(String path) {
        mPath = path;
    }

    /**
     * The URL, with any "%d" left for the caller to fill. Only LOGIN passes true; the URL is the
     * same either way.
     */
    public String getUrl(Context context, boolean isLogin) {
        return context.getString(R.string.api_host) + mPath;
    }

    public String getUrl(Context context, int organizationId) {
        return String.format(Locale.US, getUrl(context, false), organizationId);
    }

    public String getUrl(Context context, int organizationId, int scenarioId) {
        return String.format(Locale.US, getUrl(context, false), organizationId, scenarioId);
    }
}
