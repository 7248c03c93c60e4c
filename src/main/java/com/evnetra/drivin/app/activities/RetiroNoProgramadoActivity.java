/*
 * Shows a form for creating an unscheduled pickup and submits it to the server together with the
 * device's location. On creation it binds the views and loads the hedge list from the server. It
 * also builds a fixed product list and, when the intent extra "schema" is true, loads the schemas.
 * While the activity is in the foreground it requests location updates until one fix arrives. The
 * create button then reads the last known location, validates the form, and posts it to one of two
 * endpoints depending on needSchemas; a successful response closes the activity. Shared state
 * includes the loaded lists, the chosen hedge id and one progress dialog that every request
 * reuses.
 */
package com.evnetra.drivin.app.activities;

import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.evnetra.drivin.app.CxpObject;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.Retrofit.ApiUtils;
import com.evnetra.drivin.app.dialogs.MessageDialogFragment;
import com.evnetra.drivin.app.dialogs.SearchCoberturaDialog;
import com.evnetra.drivin.app.dialogs.YesNoDialogFragment;
import com.evnetra.drivin.app.session.SessionCache;

import java.util.ArrayList;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RetiroNoProgramadoActivity extends AppCompatActivity {
    private static final String TAG = "RetiroNoProgramadoActivity";
    private static final int REQUEST_CODE_PERMISSIONS = 300;
    /**
     * Holds this activity so anonymous callbacks and adapter builders can use it as a Context.
     */
    private RetiroNoProgramadoActivity mContext;
    private ImageButton mImageButton_search;
    private Button mButton_create;
    private EditText mEditText_address1, mEditText_tcc, mEditText_recipient, mEditText_number;
    private EditText mEditTextaddress2;
    /**
     * Spinner position p maps to productList index p - 1, because position 0 is the placeholder
     * added by getAdapterForSpinner.
     */
    private ArrayList<CxpObject> productList;
    private TextView textViewSchema, mTextViewHedge;
    private Spinner mSpinner_product, mSpinnerSchemas;
    private RelativeLayout layoutSpinnerSchema, layoutSpinnerhedge;
    /**
     * Read from the "schema" intent extra and false when there are no extras. It decides whether
     * the schema spinner is shown, whether a schema is required, and which endpoint validateAll
     * calls.
     */
    private boolean needSchemas;
    /**
     * Shared by makeCall, makeCallWithSchemeId and makeCallSchema; each replaces the field, and
     * dismissDialog and onDestroy act on whichever dialog it refers to at that moment.
     */
    private ProgressDialog progressDialog;
    /**
     * Stays null until a schema response succeeds; validateAll treats null as no schema chosen.
     */
    private ArrayList<Schemas> arrayListSchemas;
    /**
     * True only between a registration in requestLocationUpdates and the next
     * removeLocationUpdates, so repeated removal calls from the callback, onStop and onDestroy
     * unregister just once.
     */
    private boolean mClientConnected;
    private FusedLocationProviderClient mFusedLocationProviderClient;
    /**
     * Keeps no location; the first batch containing a non-null location stops the updates, so each
     * registration made in onResume runs only until one fix arrives.
     */
    LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            for (Location location : locationResult.getLocations()) {
                if (location != null) {
                    removeLocationUpdates();
                }
            }
        }
    };
    /**
     * Filled from the server's "hedges" array; the search dialog receives this list and returns a
     * position into it.
     */
    private ArrayList<CxpObject> hedgeList;
    /**
     * Id of the chosen hedge, null until the user picks one; validateAll refuses to submit while
     * it is null.
     */
    private Integer hedgeSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retiro_no_programado);
        // Created before any location call, because both onResume and the create button use it.
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        mContext = this;
        bindViews();
        // Starts the asynchronous hedge load at once; the hedge selector stays disabled until it
        // completes.
        mgetInfoCxp();
        // When there are no extras needSchemas keeps its default of false.
        if (getIntent().getExtras() != null)
            needSchemas = getIntent().getExtras().getBoolean("schema");

        if (needSchemas) {
            layoutSpinnerSchema.setVisibility(View.VISIBLE);
            textViewSchema.setVisibility(View.VISIBLE);
            // Shows a non-cancelable progress dialog while the schemas load.
            makeCallSchema();
        } else {
            layoutSpinnerSchema.setVisibility(View.GONE);
            textViewSchema.setVisibility(View.GONE);
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Non-null here because setSupportActionBar has just installed the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The up arrow enabled in onCreate closes the screen without calling setResult, so the
            // caller receives the default canceled result.
            case android.R.id.home:
                //NAVEGAR HACIA ATRAS
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers again each time the activity returns to the foreground; if permission is
        // missing it asks for it instead and registers from onRequestPermissionsResult.
        requestLocationUpdates();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops updates while the activity is not visible; onResume starts them again.
        removeLocationUpdates();
    }

    private void bindViews() {
        mImageButton_search = findViewById(R.id.mImageButton_search);
        mButton_create = findViewById(R.id.mButton_create);
        mEditText_address1 = findViewById(R.id.mEditText_address1);
        mEditText_tcc = findViewById(R.id.mEditText_tcc);
        mEditText_recipient = findViewById(R.id.mEditText_recipient);
        mEditText_number = findViewById(R.id.mEditText_number);
        mEditTextaddress2 = findViewById(R.id.mEditText_address2);
        textViewSchema = findViewById(R.id.textViewSchema);
        mTextViewHedge = findViewById(R.id.mTextViewHedge);
        mSpinner_product = findViewById(R.id.mSpinner_product);
        layoutSpinnerSchema = findViewById(R.id.layoutSpinnerSchema);
        mSpinnerSchemas = findViewById(R.id.mSpinnerSchemas);
        layoutSpinnerhedge = findViewById(R.id.layoutSpinnerhedge);
        // Starts disabled so the hedge dialog cannot open over an empty list; mgetInfoCxp enables
        // it after filling hedgeList.
        layoutSpinnerhedge.setEnabled(false);


        layoutSpinnerhedge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The returned pos indexes hedgeList directly, with no placeholder offset as the
                // spinners have; the chosen id is stored and its name replaces the label.
                SearchCoberturaDialog.newInstance(hedgeList, new SearchCoberturaDialog.SearchCoberturaDialogListener() {
                    @Override
                    public void onDialogPositiveClick(int pos) {
                        hedgeSelected = hedgeList.get(pos).getId();
                        mTextViewHedge.setText(hedgeList.get(pos).getName());
                    }
                }).show(getSupportFragmentManager(), "search");
            }
        });

        mButton_create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Validation is not done here; it runs inside getLastLocationAvailable only once a
                // location is obtained.
                getLastLocationAvailable();
            }
        });
    }

    @SuppressWarnings("MissingPermission")
    private void getLastLocationAvailable() {
        // Either fine or coarse permission is enough. When neither is granted the click does
        // nothing and shows no message.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this,android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){

            mFusedLocationProviderClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    // getLastLocation can succeed with a null location when no fix is cached; then
                    // a GPS warning is shown and nothing is submitted.
                    if (location != null) {
                        validateAll(location);
                    } else {
                        MessageDialogFragment.newInstance("Aviso", "No es posible obtener información del gps", null).show(getFragmentManager(), "error_gps");
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // A failed location lookup only shows the exception's message in a toast.
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void validateAll(Location location) {
        if (needSchemas) {
            // Position 0 is the "choose" placeholder, and a null list means the schemas never
            // loaded, so either case blocks submission.
            if (arrayListSchemas == null || mSpinnerSchemas.getSelectedItemPosition() == 0) {
                Toast.makeText(mContext, "Debe seleccionar un esquema", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // Every text field must be non-blank after trimming, a hedge and a non-placeholder product
        // must be chosen, and both lists must be non-empty. Only tcc is trimmed when the body is
        // built; the other fields are sent as typed.
        if (!mEditText_address1.getText().toString().trim().isEmpty() &&
                !mEditText_number.getText().toString().trim().isEmpty() &&
                !mEditTextaddress2.getText().toString().trim().isEmpty() &&
                !mEditText_recipient.getText().toString().trim().isEmpty() &&
                !mEditText_tcc.getText().toString().trim().isEmpty() &&
                hedgeSelected != null &&
                mSpinner_product.getSelectedItemPosition() != 0 &&
                hedgeList.size() > 0 &&
                productList.size() > 0) {
            // Schema mode uses the endpoint that takes no route id; otherwise the route-based
            // endpoint is used.
            if (needSchemas) {
                makeCallWithSchemeId(location);
            } else {
                makeCall(location);
            }

        } else {
            MessageDialogFragment.newInstance(getString(R.string.dialog_title_warning), getString(R.string.all_fields_required), null).show(getFragmentManager(), "error_empty");
        }
    }

    /**
     * Posts the form to the route-based endpoint, using the organization of the active vehicle and
     * the first route in the session cache.
     */
    private void makeCall(Location location) {
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setTitle("");
        progressDialog.setMessage(getString(R.string.progress_processing) + "...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        SessionCache sessionCache = SessionCache.getCache(mContext);
        int route_id = sessionCache.getRouteList().get(0).getId();
        int organization_id = sessionCache.getActiveVehicle().getOrganizationId();
        // Coordinates default to 0 for a null location, although validateAll always passes a
        // non-null one.
        double latitude = 0, longitude = 0;
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
        Integer schema_id = null;
        // validateAll calls this only when needSchemas is false, so schema_id stays null on this
        // path.
        if (needSchemas)
            schema_id = arrayListSchemas.get(mSpinnerSchemas.getSelectedItemPosition() - 1).id;

        // The product id comes from the spinner position minus the placeholder: position 2 gives
        // productList index 1, whose id is 2.
        RequestBodyRetiro body = new RequestBodyRetiro(
                schema_id,
                mEditText_tcc.getText().toString().trim(),
                hedgeSelected,
                mEditText_address1.getText().toString(),
                mEditTextaddress2.getText().toString(),
                mEditText_number.getText().toString(),
                mEditText_recipient.getText().toString(),
                productList.get(mSpinner_product.getSelectedItemPosition() - 1).getId(),
                latitude,
                longitude);
        // @SerializedName makes Gson name the wrapped body "unscheduled" in place of the field
        // name oRetiro.
        RequestBodyRetiro1 body1 = new RequestBodyRetiro1(body);

        ApiUtils.obtenerCliente(mContext, ApiUtils.DEFAULT_TIME_OUT)
                .createUnschedule(organization_id, route_id, body1)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        // The dialog is dismissed before the destroyed check; dismissDialog makes
                        // its own check, and onDestroy has already dismissed it if the activity is
                        // gone.
                        dismissDialog();
                        if (isDestroyed()) return;
                        // An HTTP success still needs "success" to be true. True finishes the
                        // activity without setting a result, and false shows the server's "detail"
                        // text.
                        if (response.isSuccessful()) {
                            JsonObject jsonObject = response.body().getAsJsonObject();
                            boolean isValidResponse = jsonObject.get("success").getAsBoolean();
                            if (isValidResponse) {
                                finish();
                            } else {
                                MessageDialogFragment.newInstance(getString(R.string.dialog_title_warning), jsonObject.get("detail").getAsString(), null).show(getFragmentManager(), "error_novalid");
                            }
                        } else {
                            // For a non-2xx reply the error body is parsed for "message". Any
                            // failure to read or parse it falls back to the status code, so a 500
                            // reply shows "Error 500".
                            String mensaje;
                            try {
                                mensaje = new JSONObject(response.errorBody().string()).getString("message");
                            } catch (Exception e) {
                                e.printStackTrace();
                                mensaje = "Error " + response.code();
                            }
                            MessageDialogFragment.newInstance(getString(R.string.dialog_title_warning), mensaje, null).show(getFragmentManager(), "error_novalid");
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        dismissDialog();
                        if (isDestroyed()) return;
                        t.printStackTrace();
                        Log.e(TAG, "onFailure: " + t.getLocalizedMessage());
                    }
                });
    }

    /**
     * Differs from makeCall in three ways: it uses the schema endpoint, sends no route id, and on
     * success returns RESULT_OK to the caller.
     */
    private void makeCallWithSchemeId(Location location) {
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setTitle("");
        progressDialog.setMessage(getString(R.string.progress_processing) + "...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        SessionCache sessionCache = SessionCache.getCache((mContext));

        int organization_id = sessionCache.getActiveVehicle().getOrganizationId();
        double latitude = 0, longitude = 0;
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
        Integer schema_id = null;
        // Always true on this path. For example, spinner position 3 selects arrayListSchemas index
        // 2.
        if (needSchemas)
            schema_id = arrayListSchemas.get(mSpinnerSchemas.getSelectedItemPosition() - 1).id;

        RequestBodyRetiro body = new RequestBodyRetiro(
                schema_id,
                mEditText_tcc.getText().toString().trim(),
                hedgeSelected,
                mEditText_address1.getText().toString(),
                mEditTextaddress2.getText().toString(),
                mEditText_number.getText().toString(),
                mEditText_recipient.getText().toString(),
                productList.get(mSpinner_product.getSelectedItemPosition() - 1).getId(),
                latitude,
                longitude);

        RequestBodyRetiro1 body1 = new RequestBodyRetiro1(body);

        ApiUtils.obtenerCliente(mContext, ApiUtils.DEFAULT_TIME_OUT)
                .createUnscheduleSchemeId(organization_id, body1)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        dismissDialog();
                        if (isDestroyed()) return;
                        if (response.isSuccessful()) {
                            JsonObject jsonObject = response.body().getAsJsonObject();
                            boolean isValidResponse = jsonObject.get("success").getAsBoolean();
                            if (isValidResponse) {
                                Intent intent = new Intent();
                                // The "result" extra carries the value of REQUEST_CODE_PERMISSIONS
                                // (300) along with RESULT_OK.
                                intent.putExtra("result", REQUEST_CODE_PERMISSIONS);
                                setResult(RESULT_OK, intent);
                                finish();
                            } else {
                                MessageDialogFragment.newInstance(getString(R.string.dialog_title_warning), jsonObject.get("detail").getAsString(), null).show(getFragmentManager(), "error_novalid");
                            }
                        } else {
                            String mensaje;
                            try {
                                mensaje = new JSONObject(response.errorBody().string()).getString("message");
                            } catch (Exception e) {
                                e.printStackTrace();
                                mensaje = "Error " + response.code();
                            }
                            MessageDialogFragment.newInstance(getString(R.string.dialog_title_warning), mensaje, null).show(getFragmentManager(), "error_novalid");
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        dismissDialog();
                        if (isDestroyed()) return;
                        t.printStackTrace();
                        Log.e(TAG, "onFailure: " + t.getLocalizedMessage());
                    }
                });
    }

    /**
     * Leaves the dialog alone once the activity is destroyed, since onDestroy already dismisses
     * it.
     */
    private void dismissDialog() {
        if (isDestroyed()) return;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Recreates both lists on each call, including retries, then fetches the hedges with the
     * cached token. The product list is built locally only after the hedges arrive.
     */
    private void mgetInfoCxp() {
        hedgeList = new ArrayList<>();
        productList = new ArrayList<>();

        String tokenDrivin = SessionCache.getCache((mContext)).getTokenDrivin();


        ApiUtils.obtenerCliente(this, ApiUtils.DEFAULT_TIME_OUT)
                .getInfoCxp(tokenDrivin)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        // Only a null body is checked, not the status code. A null body is logged
                        // and leaves the hedge selector disabled with no dialog shown.
                        if (response.body() != null) {
                            JsonElement jsonElement = response.body();
                            JsonObject jsonObject = jsonElement.getAsJsonObject();
                            // Each element of "hedges" is expected to hold an integer "id" and
                            // string "name" and "short", which become one CxpObject in server
                            // order.
                            JsonArray myjsonArrayRows = jsonObject.get("hedges").getAsJsonArray();

                            {
                                for (int Fila = 0; Fila < myjsonArrayRows.size(); Fila++) {
                                    JsonObject jsonArrayFila = myjsonArrayRows.get(Fila).getAsJsonObject();
                                    int hedge_id = jsonArrayFila.get("id").getAsInt();

                                    String hedge_name = jsonArrayFila.get("name").getAsString();
                                    String hedge_short = jsonArrayFila.get("short").getAsString();

                                    CxpObject cx = new CxpObject(hedge_id, hedge_name, hedge_short);

                                    hedgeList.add(cx);
                                }

                                // The label is reset to the "choose" string and the selector is
                                // enabled only after hedgeList is filled.
                                mTextViewHedge.setText(getString(R.string.choose));
                                layoutSpinnerhedge.setEnabled(true);

                                // The product spinner depends on the hedge response as well:
                                // createProductList adds four fixed entries with ids 1 to 4, and
                                // the adapter adds a placeholder, giving five items.
                                mSpinner_product.setAdapter(getAdapterForSpinner(createProductList(productList)));

                            }
                        } else {
                            Log.i(TAG, "onResponse: " + response.raw().message());
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        // Offers a retry; choosing yes runs mgetInfoCxp again, which replaces both
                        // lists with fresh empty ones.
                        if (isDestroyed()) return;
                        YesNoDialogFragment.newInstance("Aviso", "Error, desea intentar nuevamente?", new YesNoDialogFragment.YesNoDialogListener() {
                            @Override
                            public void onYesNoDialogPositiveClick(DialogFragment dialog) {
                                mgetInfoCxp();

                            }
                        }).show(getFragmentManager(), "try_again");
                    }
                });


    }

    /**
     * Loads the organization's schemas behind a non-cancelable progress dialog and preselects one
     * in a disabled spinner.
     */
    private void makeCallSchema() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("");
        progressDialog.setMessage(getString(R.string.progress_processing) + "...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        int organization_id = SessionCache.getCache(this).getActiveVehicle().getOrganizationId();
        ApiUtils.obtenerCliente(this, ApiUtils.DEFAULT_TIME_OUT).getSchemas(organization_id, false).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismissDialog();
                if (isDestroyed())
                    return;
                if (response.isSuccessful()) {
                    JsonObject jsonObject = response.body().getAsJsonObject();
                    JsonArray jsonArray = jsonObject.get("schemas").getAsJsonArray();
                    arrayListSchemas = new ArrayList<>();
                    Schemas schemas;
                    // Ends as the index of the last schema whose name contains the given text, or
                    // 0 when none matches, which selects the first schema.
                    int pos_test_schema = 0;
                    for (int i = 0; i < jsonArray.size(); i++) {
                        schemas = new Schemas(jsonArray.get(i).getAsJsonObject().get("id").getAsInt(), jsonArray.get(i).getAsJsonObject().get("name").getAsString());
                        if (schemas.name.contains("ESQUEMA_795_ENEAEXPRESS"))
                            pos_test_schema = i;
                        arrayListSchemas.add(schemas);
                    }
                    // The user cannot change the schema. The +1 skips the placeholder: a match at
                    // index 2 selects position 3, validateAll accepts it, and makeCallWithSchemeId
                    // maps it back to index 2.
                    mSpinnerSchemas.setEnabled(false);
                    mSpinnerSchemas.setAdapter(getAdapterForSpinnerScheme(arrayListSchemas));
                    mSpinnerSchemas.setSelection(pos_test_schema + 1);
                } else {
                    // On this path arrayListSchemas stays null, so a later create press is refused
                    // with the schema message.
                    MessageDialogFragment.newInstance(getString(R.string.dialog_title_warning), "Error " + response.code(), null).show(getFragmentManager(), "error_novalid");
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissDialog();
                if (isDestroyed()) return;
                t.printStackTrace();
                Log.e("TAG", "onFailure: " + t.getLocalizedMessage());

            }
        });
    }

    @Override
    protected void onDestroy() {
        // Dismisses the dialog before super.onDestroy; after that, the isDestroyed checks make
        // dismissDialog and the callbacks do nothing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Also unregisters location updates; the mClientConnected flag makes this harmless when
        // onStop already did so.
        removeLocationUpdates();
        super.onDestroy();
    }

    /**
     * Appends to and returns the list it is given, so the caller's productList itself gains the
     * entries, with ids 1 to 4 in this order.
     */
    private ArrayList<CxpObject> createProductList(ArrayList<CxpObject> productList) {

        productList.add(new CxpObject(1, (getString(R.string.unitary_piece_unlabeled))));
        productList.add(new CxpObject(2, (getString(R.string.labeled_pieces))));
        productList.add(new CxpObject(3, (getString(R.string.unlabeled_grouped_pieces))));
        productList.add(new CxpObject(4, (getString(R.string.office_pickup))));

        return productList;

    }

    /**
     * Puts the "choose" placeholder at position 0 and then each name in order, so a selection p >
     * 0 refers to arl index p - 1.
     */
    public ArrayAdapter<String> getAdapterForSpinner(ArrayList<CxpObject> arl) {
        ArrayList<String> products = new ArrayList<>();
        products.add(getString(R.string.choose));
        for (int i = 0; i < arl.size(); i++) {
            products.add(arl.get(i).getName());
        }
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(mContext, R.layout.simple_spinner_selected_item, products);
        arrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
        return arrayAdapter;
    }

    /**
     * Uses the same layout as getAdapterForSpinner: the placeholder at 0 and the schema names
     * after it.
     */
    public ArrayAdapter<String> getAdapterForSpinnerScheme(ArrayList<Schemas> arl) {
        ArrayList<String> schemes = new ArrayList<>();
        schemes.add(getString(R.string.choose));
        for (int i = 0; i < arl.size(); i++) {
            schemes.add(arl.get(i).name);
        }
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, R.layout.simple_spinner_selected_item, schemes);
        arrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
        return arrayAdapter;
    }


    /**
     * Requests high-accuracy location updates, asking for the location
     * permission first if it has not been granted.
     */
    @SuppressWarnings("MissingPermission")
    private void requestLocationUpdates() {

        //PEDIR PERMISOS
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this,android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // Only fine location is requested, even though either permission passes the check; the
            // answer arrives in onRequestPermissionsResult under the same request code.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_PERMISSIONS);
            return;
        }
        // By createLocationRequest's parameter order, gpsFrequency becomes the interval (2000 ms)
        // and gpsFastestFrequency the fastest interval (10000 ms).
        int gpsFrequency = 2000;
        int gpsFastestFrequency = 10000;

        LocationRequest locationRequest = createLocationRequest(gpsFastestFrequency, gpsFrequency, LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Looper.myLooper() is the looper of the calling thread; the callers here are lifecycle
        // and permission callbacks on the main thread, so results are delivered there.
        mFusedLocationProviderClient.requestLocationUpdates(locationRequest, mLocationCallback, Looper.myLooper());
        // Set after registration so that removeLocationUpdates knows there is something to remove.
        mClientConnected = true;
    }


    /**
     * The fastest interval comes before the regular interval in the parameter list, which is the
     * reverse of how setInterval and setFastestInterval are called below.
     */
    private LocationRequest createLocationRequest(long intervalFastest, long interval, int locationAccuracy) {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(interval);
        locationRequest.setFastestInterval(intervalFastest);
        locationRequest.setPriority(locationAccuracy);

        return locationRequest;
    }

    private void removeLocationUpdates() {
        // Skips the call when nothing is registered and clears the flag afterwards, so each
        // registration is removed once.
        if (mFusedLocationProviderClient != null && mClientConnected) {
            mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);

            mClientConnected = false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, since exactly one permission is requested. A grant
        // starts updates at once; a denial leaves them off, and the create button then does
        // nothing.
        if (requestCode == REQUEST_CODE_PERMISSIONS && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                requestLocationUpdates();
        }
    }


    /**
     * Gson uses these field names as the JSON keys of the "unscheduled" object.
     */
    public class RequestBodyRetiro {


        /**
         * Boxed so it can be null, which is its value on the route-based path.
         */
        Integer schema_id;
        String tcc;
        /**
         * Filled from the boxed hedgeSelected by unboxing; validateAll ensures that value is
         * non-null first.
         */
        int cxp_hedge_id;

        String address_1;
        String address_2;
        String number;
        String recipient;
        /**
         * One of the fixed ids 1 to 4 from createProductList.
         */
        int product_type;
        double lat;
        double lng;


        public RequestBodyRetiro(Integer schema_id, String tcc, int cxp_hedge_id, String address_1, String address_2, String number, String recipient, int product_type, double lat, double lng) {
            this.schema_id = schema_id;
            this.tcc = tcc;
            this.cxp_hedge_id = cxp_hedge_id;
            this.address_1 = address_1;
            this.address_2 = address_2;
            this.number = number;
            this.recipient = recipient;
            this.product_type = product_type;
            this.lat = lat;
            this.lng = lng;


        }


    }

    /**
     * Wraps RequestBodyRetiro so the request body nests the form fields under "unscheduled".
     */
    public class RequestBodyRetiro1 {

        @SerializedName("unscheduled")
        RequestBodyRetiro oRetiro;

        public RequestBodyRetiro1(RequestBodyRetiro retiro) {
            this.oRetiro = retiro;
        }
    }

    /**
     * Holds one schema's id and name in the order the server returns them; the list index plus one
     * is its spinner position.
     */
    public class Schemas {
        int id;
        String name;

        public Schemas(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }


}
