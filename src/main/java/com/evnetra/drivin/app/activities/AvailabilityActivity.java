/*
 * On start the screen loads the organization's schemas into a spinner, keeping their ids in a
 * parallel list whose order matches the spinner rows. Turning the switch on checks location
 * permission and reads the last known fix, then calls putAvailable with it; turning it off calls
 * putAvailable with no fix. A successful answer shows the server's detail text, locks or unlocks
 * the spinner and, when going on, posts the same fix as a GPS event; any refusal or error flips
 * the switch back. Each request shows a blocking progress dialog, and each callback returns early
 * once the activity is destroyed so no view of a dead screen is touched.
 */
package com.evnetra.drivin.app.activities;

import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.Retrofit.ApiUtils;
import com.evnetra.drivin.app.dialogs.MessageDialogFragment;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.session.SettingsCache;

import java.util.ArrayList;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Same-day availability: the driver picks one of the organization's same-day schemas and marks
 * himself available or not for it. Becoming available also sends his last GPS position.
 */
public class AvailabilityActivity extends AppCompatActivity {
    private static final String TAG = "AvailabilityActivity";
    /**
     * Request code of the location permission prompt; the switch is reset before the prompt, so
     * the driver taps it again once permission is given.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 300;
    private Spinner mSpinnerSchemas;
    private Switch mSwitch_available;
    private TextView mTextView_status;
    private ProgressDialog progressDialog;
    /**
     * Schema ids in spinner order, so spinner row i maps to mSchemaIds.get(i); it is null until
     * the first schemas response, which is why the switch starts disabled.
     */
    private ArrayList<Integer> mSchemaIds;
    private FusedLocationProviderClient mFusedLocationProviderClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_availability);
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        bindViews();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because the toolbar was just set as the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        makeCallSchema();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen instead of navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void bindViews() {
        mSpinnerSchemas = findViewById(R.id.mSpinnerSchemas);
        mSwitch_available = findViewById(R.id.mSwitch_available);
        mTextView_status = findViewById(R.id.mTextView_status);
        // Enabled once the schemas have loaded.
        mSwitch_available.setEnabled(false);
        // A click has already toggled the switch, so isChecked is the state being asked for. The
        // switch is set back if the server does not accept it.
        mSwitch_available.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSwitch_available.isChecked()) {
                    getLastLocationAvailable();
                } else {
                    makeCallAvailable(false, null);
                }
            }
        });
    }

    @SuppressWarnings("MissingPermission")
    private void getLastLocationAvailable() {
        // Either fine or coarse permission is enough to read a last location; only when both are
        // missing is fine location requested.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Unticked before asking, so the switch does not show available while no request has
            // been sent.
            mSwitch_available.setChecked(false);
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_PERMISSIONS);
            return;
        }
        // getLastLocation returns the cached fix without starting new updates, so it can be null
        // when the device has no recent fix.
        mFusedLocationProviderClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                // Task listeners added this way are not tied to the activity and can fire after it
                // is gone; this check keeps them off its views.
                if (isDestroyed()) return;
                if (location != null) {
                    makeCallAvailable(true, location);
                } else {
                    mSwitch_available.setChecked(false);
                    MessageDialogFragment.newInstance("Aviso", "No es posible obtener información del gps", null).show(getFragmentManager(), "error_gps");
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (isDestroyed()) return;
                Log.e(TAG, "getLastLocation onFailure: " + e.getLocalizedMessage());
                mSwitch_available.setChecked(false);
            }
        });
    }

    private void makeCallSchema() {
        // A new dialog is made per request and kept in the shared field, so dismissDialog and
        // onDestroy act on the latest one.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("");
        progressDialog.setMessage(getString(R.string.progress_processing) + "...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Needs an active vehicle in the session; its organization decides which schemas are
        // listed.
        int organization_id = SessionCache.getCache(this).getActiveVehicle().getOrganizationId();
        ApiUtils.obtenerCliente(this, ApiUtils.DEFAULT_TIME_OUT).getSchemas(organization_id, true).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Dismissed before the destroyed check; dismissDialog has its own check, and
                // onDestroy has already closed the dialog in that case.
                dismissDialog();
                if (isDestroyed()) return;
                if (response.isSuccessful() && response.body() != null) {
                    // Expects a body like {"schemas": [{"id": n, "name": s}, ...]}; ids and names
                    // are added in step so their indexes line up with the spinner rows.
                    JsonArray jsonArray = response.body().get("schemas").getAsJsonArray();
                    mSchemaIds = new ArrayList<>();
                    ArrayList<String> names = new ArrayList<>();
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JsonObject schema = jsonArray.get(i).getAsJsonObject();
                        mSchemaIds.add(schema.get("id").getAsInt());
                        names.add(schema.get("name").getAsString());
                    }
                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(AvailabilityActivity.this, R.layout.simple_spinner_selected_item, names);
                    arrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
                    mSpinnerSchemas.setAdapter(arrayAdapter);
                    // With no same-day schema there is nothing to be available for.
                    mSwitch_available.setEnabled(!mSchemaIds.isEmpty());
                } else {
                    // On an HTTP error the switch stays disabled, so no availability change can be
                    // sent without schemas.
                    MessageDialogFragment.newInstance(getString(R.string.dialog_title_warning), "Error " + response.code(), null).show(getFragmentManager(), "error_novalid");
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissDialog();
                if (isDestroyed()) return;
                Log.e(TAG, "onFailure: " + t.getLocalizedMessage());
                MessageDialogFragment.newInstance(getString(R.string.dialog_title_warning), getString(R.string.network_error), null).show(getFragmentManager(), "error_network");
            }
        });
    }

    /**
     * location is null when the driver stops being available; then the body is empty and no
     * position is sent.
     */
    private void makeCallAvailable(final boolean available, final Location location) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("");
        progressDialog.setMessage(getString(R.string.progress_processing) + "...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        int organization_id = SessionCache.getCache(this).getActiveVehicle().getOrganizationId();
        // The selected spinner row indexes the parallel id list: picking the second name sends
        // mSchemaIds.get(1). The switch is only enabled when that list is non-empty.
        int schema_id = mSchemaIds.get(mSpinnerSchemas.getSelectedItemPosition());
        JsonObject body = new JsonObject();
        if (location != null) {
            body.addProperty("lat", location.getLatitude());
            body.addProperty("lng", location.getLongitude());
        }
        // available travels as its own argument next to the organization and schema ids, while the
        // position, if any, goes in the JSON body.
        ApiUtils.obtenerCliente(this, ApiUtils.DEFAULT_TIME_OUT).putAvailable(organization_id, schema_id, available, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismissDialog();
                if (isDestroyed()) return;
                String mensaje;
                if (response.isSuccessful() && response.body() != null) {
                    JsonObject jsonObject = response.body();
                    // A 2xx reply can still refuse the change: the "success" flag decides, and
                    // "detail" holds the text shown in either case.
                    if (jsonObject.get("success").getAsBoolean()) {
                        mTextView_status.setText(jsonObject.get("detail").getAsString());
                        // The schema stays fixed while the driver is available for it.
                        mSpinnerSchemas.setEnabled(!available);
                        // The position is reported only after the server accepts the driver as
                        // available, using the same fix sent with the request.
                        if (available) sendGpsLocation(location);
                        return;
                    }
                    mensaje = jsonObject.get("detail").getAsString();
                } else {
                    try {
                        // Error bodies are read as JSON with a "message" key; a missing body, bad
                        // JSON or missing key falls back to the HTTP code, e.g. "Error 500".
                        mensaje = new JSONObject(response.errorBody().string()).getString("message");
                    } catch (Exception e) {
                        e.printStackTrace();
                        mensaje = "Error " + response.code();
                    }
                }
                // Undoes the click's toggle: a refused request to go available unticks the switch,
                // and a refused request to stop ticks it again.
                mSwitch_available.setChecked(!available);
                MessageDialogFragment.newInstance(getString(R.string.dialog_title_warning), mensaje, null).show(getFragmentManager(), "error_novalid");
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissDialog();
                if (isDestroyed()) return;
                Log.e(TAG, "onFailure: " + t.getLocalizedMessage());
                // A network failure also reverts the switch, so it keeps showing the state the
                // server last confirmed.
                mSwitch_available.setChecked(!available);
                MessageDialogFragment.newInstance(getString(R.string.dialog_title_warning), getString(R.string.network_error), null).show(getFragmentManager(), "error_network");
            }
        });
    }

    private void sendGpsLocation(Location location) {
        Vehicle vehicle = SessionCache.getCache(this).getActiveVehicle();
        // Server time is preferred, as for tracking points; 0 means it is unknown.
        long time = SettingsCache.getCache(this).getServerTime();
        boolean ntp = time != 0;
        // Without server time the fix's own device timestamp is sent, and ntp records which clock
        // the timestamp came from.
        if (!ntp) time = location.getTime();
        GpsEvents body = new GpsEvents(new GpsEvents.Event(vehicle.getOrganizationId(), vehicle.getVehicleId(), location, time, ntp));
        // The current device time goes along with the body; the reply is only logged, so a failed
        // upload leaves the screen as it is.
        ApiUtils.obtenerCliente(this, ApiUtils.DEFAULT_TIME_OUT).sendGpsLocation(System.currentTimeMillis(), body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                Log.i(TAG, "sendGpsLocation: " + response.code());
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.e(TAG, "sendGpsLocation onFailure: " + t.getLocalizedMessage());
            }
        });
    }

    private void dismissDialog() {
        // Once destroyed, onDestroy has already dismissed the dialog, so nothing is left to do.
        if (isDestroyed()) return;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // Closes a dialog still shown by a pending request so it does not outlive the window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Gson body of sendGpsLocation: {"events": [{...}]}, the keys of the tracking points.
     */
    public static class GpsEvents {
        /**
         * Holds a single event; Gson writes the field names as they are, so renaming a field
         * changes its JSON key.
         */
        ArrayList<Event> events = new ArrayList<>();

        public GpsEvents(Event event) {
            events.add(event);
        }

        public static class Event {
            int organization_id;
            int vehicle_id;
            double lat;
            double lng;
            /**
             * Accuracy is in meters, speed in meters per second and heading is the bearing in
             * degrees, as Location reports them; values the fix lacks come through as 0.
             */
            float accuracy;
            float speed;
            float heading;
            long timestamp;
            boolean ntp;

            public Event(int organization_id, int vehicle_id, Location location, long timestamp, boolean ntp) {
                this.organization_id = organization_id;
                this.vehicle_id = vehicle_id;
                this.lat = location.getLatitude();
                this.lng = location.getLongitude();
                this.accuracy = location.getAccuracy();
                this.speed = location.getSpeed();
                this.heading = location.getBearing();
                this.timestamp = timestamp;
                this.ntp = ntp;
            }
        }
    }
}
