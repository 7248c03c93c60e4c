/*
 * Turns a server JSON payload of orders into display strings for a list. The first entry of the
 * "orders" array is read into ContentValues under orden_id and orden_status_id.
 * convertContentValuesToUXFormat then formats each entry as "id - status" text. doInBackground
 * returns an empty array for any input.
 */
package com.evnetra.drivin.app.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ArrayAdapter;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchOrdenesTask extends AsyncTask<String, Void, String[]> {


    private final String LOG_TAG = FetchOrdenesTask.class.getSimpleName();
    private boolean DEBUG = true;
    private final Context mContext;
    private ArrayAdapter<String> mOrdenesAdapter;

    public FetchOrdenesTask(Context ctx, ArrayAdapter<String> ordenesAdapter) {
        mContext = ctx;
        mOrdenesAdapter = ordenesAdapter;
    }

    /**
     * Builds one string per entry in vector order: orden_id, then " - ", then orden_status_id. For
     * example, orden_id 42 with status 3 gives "42 - 3". An empty vector yields an empty array.
     */
    String[] convertContentValuesToUXFormat(Vector<ContentValues> cvv) {

        String [] result = new String[cvv.size()];
        for(int i = 0; i < cvv.size(); i++) {

            ContentValues orderValues = cvv.elementAt(i);
            result[i] = orderValues.getAsLong("orden_id") + " - "
                    + orderValues.getAsString("orden_status_id");
        }
        return result;
    }

    /**
     * Returns a one-element array when "orders" is non-empty. Returns null when the array is
     * empty, or when the JSON is malformed or lacks a key, because JSONException is caught and
     * logged here. For example, {"orders":[{"id":7,"order_status_id":2}]} gives ["7 - 2"].
     */
    private String[] getOrdenesDataFromJson(String ordenesJsonStr, String locationSetting)
            throws JSONException {

        // These are the names of the JSON objects that need to be extracted.
        final String OWM_LIST = "orders";

        // The order's number comes from the JSON key "id" and is stored as orden_id.
        final String OWM_DATETIME = "id";
        final String OWM_ORDENSTATUSID = "order_status_id";

        try {
            JSONObject ordenesJson = new JSONObject(ordenesJsonStr);
            JSONArray ordenesArray = ordenesJson.getJSONArray(OWM_LIST);

            Vector<ContentValues> cVVector = new Vector<ContentValues>(ordenesArray.length());

            if (ordenesArray.length() > 0) {
                // Only the first order is read
                int i = 0;

                int orden_id;
                int order_status_id;

                JSONObject ordenPartnerObj = ordenesArray.getJSONObject(i);

                orden_id = ordenPartnerObj.getInt(OWM_DATETIME);
                order_status_id = ordenPartnerObj.getInt(OWM_ORDENSTATUSID);


                ContentValues ordenesValues = new ContentValues();

                ordenesValues.put("orden_id", orden_id);
                ordenesValues.put("orden_status_id", order_status_id);

                cVVector.add(ordenesValues);

                Log.d(LOG_TAG, "FetchPlanTask Complete. " + cVVector.size() + " inserted");

                String[] resultStrs = convertContentValuesToUXFormat(cVVector);
                return resultStrs;
            }

        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected String[] doInBackground(String... params) {
        return new String[0];
    }
}
