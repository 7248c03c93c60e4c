/*
 * Lets the driver hand over orders from open, non-warehouse addresses of the first cached route to
 * a recipient. onCreate takes the route list from SessionCache, closes at once when it is empty,
 * and wires the confirm button. filterAddressesList narrows the addresses and binds them to a
 * list, where each check click toggles that address's selected flag. On confirm, getOrderIds
 * collects the first order id of every selected address, and sendRoutes posts them with the
 * entered recipient. It shows the server's result in a dialog and clears the form on success.
 */
package com.evnetra.drivin.app.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.Retrofit.ApiUtils;
import com.evnetra.drivin.app.adapters.GiveAddressesAdapter;
import com.evnetra.drivin.app.dialogs.MessageDialogFragment;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.model.Route;
import com.evnetra.drivin.app.model.Scenario;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.session.SessionCache;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GiveActivity extends AppCompatActivity {

    private static final String TAG = GiveActivity.class.getSimpleName();
    private SwipeRefreshLayout swipeRefreshLayout;
    private GiveAddressesAdapter adapter;

    private ProgressDialog progressDialog;

    private ArrayList<Route> mRouteList;

    private ListView listView;

    private EditText mEditText_recipient;

    private Button button_confirmar;

    /**
     * Starts as the first route's full address list and is replaced by the filtered list when
     * filtering finds a match; that same list backs the adapter and holds the selection flags read
     * by getOrderIds.
     */
    private ArrayList<Address> mAddresses;


    /**
     * The vehicle and scenario extras are written here, while onCreate takes its route data from
     * SessionCache instead.
     */
    public static Intent getIntent(Context context, Vehicle vehicle, Scenario scenario) {
        Intent intent = new Intent(context, GiveActivity.class);
        intent.putExtra("vehicle",(Parcelable) vehicle);
        intent.putExtra("scenarios",(Parcelable) scenario);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_give);

        SessionCache cache = SessionCache.getCache(this);
        mRouteList = cache.getRouteList();

        // Obtenemos la direcciones
        if(mRouteList.size() > 0) {
            mAddresses = mRouteList.get(0).getAddresses();
        }else{
            // Only the first route is used; with no cached routes the activity finishes and
            // returns before any view is set up.
            finish();
            return;
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("");
        progressDialog.setMessage(getString(R.string.progress_processing) + "...");
        // Not cancelable, so the user cannot dismiss it while a request is pending; both request
        // callbacks dismiss it.
        progressDialog.setCancelable(false);


        // Swipe to refresh
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        mEditText_recipient = (EditText) findViewById(R.id.mEditText_recipient);

        swipeRefreshLayout.setEnabled(false);

        // Recibir click
        button_confirmar = (Button) findViewById(R.id.button_confirmar);

        button_confirmar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears any earlier error before validating; a blank or whitespace-only recipient
                // sets the error and sends nothing.
                mEditText_recipient.setError(null);

                if(mEditText_recipient.getText().toString().trim().isEmpty()){
                    mEditText_recipient.setError(getString(R.string.must_insert_rut));
                }else {

                    int[] order_ids = getOrderIds(mAddresses);
                    // getOrderIds returns null when nothing is selected, which shows a warning
                    // instead of sending.
                    if (order_ids != null) {
                        sendRoutes(order_ids, mEditText_recipient.getText().toString().trim());
                    } else {
                        notifyDialog(getString(R.string.dialog_title_warning), getString(R.string.must_select_atleast_order), "notify");
                    }
                }
            }
        });

        filterAddressesList();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void notifyDialog(String title, String message, String dialog){
        MessageDialogFragment.newInstance(title,message,null).show(getFragmentManager(),dialog);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Keeps addresses that are not closed and whose uppercased type differs from the warehouse
     * type. For example, open delivery A, closed B and open warehouse C leave only A. When nothing
     * matches it returns early, so no adapter is set and mAddresses keeps the unfiltered list.
     */
    private void filterAddressesList(){
        ArrayList<Address> addresses = new ArrayList<>();

        for(int i = 0;i < mAddresses.size(); i++){
            Address address = mAddresses.get(i);


            if(!address.getClosed() && !address.getType().toUpperCase().equals(Address.ORDER_TYPE_WAREHOUSE)){
                Log.i(TAG, "filterAddressesList: " + address.getAddress_1());
                addresses.add(address);
            }

        }

        if(addresses.size() == 0)
            return;

        mAddresses = addresses;

        adapter = new GiveAddressesAdapter(this, R.layout.list_give_item, mAddresses);

        listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(adapter);

        adapter.setListener(new GiveAddressesAdapter.OnCheckListener(){

            @Override
            public void onCheckClick(int index) {
                // Flips the selected flag of the clicked address and redraws the list so the check
                // state follows the model.
                if(mAddresses.get(index).isSelected()) {
                    mAddresses.get(index).setSelected(false);
                } else {
                    mAddresses.get(index).setSelected(true);
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Builds one id per selected address, taken from that address's first order; for example,
     * selections at positions 1 and 3 give a two-element array of those two first-order ids.
     * Returns null rather than an empty array when nothing is selected.
     */
    private int[] getOrderIds(ArrayList<Address> addresses){
        // Filtro las direcciones que fueron seleccionadas
        ArrayList<Address> filtered_addresses = new ArrayList<>();

        for(int i = 0;i < addresses.size(); i++){
            Address address = addresses.get(i);

            if(address.isSelected()){
                filtered_addresses.add(address);
            }
        }

        if(filtered_addresses.size() > 0) {

            int order_ids[] = new int[filtered_addresses.size()];

            for (int i = 0; i < filtered_addresses.size(); i++) {
                Address address = filtered_addresses.get(i);

                if (address.isSelected()) {
                    Orden orden = address.getOrders().get(0);
                    order_ids[i] = orden.getId();
                }
            }

            return order_ids;
        }

        return null;
    }

    private void sendRoutes(int order_ids[],String rut){

        SessionCache cache = SessionCache.getCache(this);

        ArrayList<Route> routes = cache.getRouteList();
        // The route id comes from the first cached route and the organization id from the cached
        // active vehicle.
        int routeId = routes.get(0).getId();
        int organization_id = cache.getActiveVehicle().getOrganizationId();

        vehicle_result vehicle_result = new vehicle_result(order_ids,rut);

        // The ids and recipient are wrapped in a second vehicle_result so the request body nests
        // them under the vehicle_result key.
        vehicle_result vehicle_result2 = new vehicle_result(vehicle_result);

        Call<JsonObject> call = ApiUtils.obtenerCliente(this, ApiUtils.DEFAULT_TIME_OUT).giveOrders(organization_id, routeId, vehicle_result2);

        progressDialog.show();

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                progressDialog.dismiss();

                // Only successful HTTP responses are read; any other status just closes the
                // progress dialog without a message. The body's success flag chooses between the
                // success dialog with a list reset and a warning showing the server's message.
                if(response.isSuccessful()){
                    JsonElement jsonElement = response.body();

                    JsonObject jsonObject = jsonElement.getAsJsonObject();

                    boolean success = jsonObject.get("success").getAsBoolean();

                    if(success){
                        MessageDialogFragment.newInstance(GiveActivity.this.getString(R.string.drivin_dialog_title),
                                GiveActivity.this.getString(R.string.success), null).show(GiveActivity.this.getFragmentManager(), "Exito");

                        refreshListAdapter();

                    }else{
                        MessageDialogFragment.newInstance(getString(R.string.dialog_title_warning),
                                jsonObject.get("message").getAsString(),
                                null).show(getFragmentManager(),"error_novalid");
                    }
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

                // Network or conversion failures only close the dialog and log, so the selections
                // and recipient stay as they were.
                progressDialog.dismiss();

                Log.e(TAG, "onFailure: " + t.getLocalizedMessage());

            }
        });
    }

    /**
     * Clears the recipient field and every address's selection, then redraws the list.
     */
    private void refreshListAdapter(){
        mEditText_recipient.setText("");

        for(int i = 0;i < mAddresses.size(); i++){
            mAddresses.get(i).setSelected(false);
        }

        adapter.notifyDataSetChanged();
    }


    // Modelos que se enviaran
    public class vehicle_result {
        /**
         * The outer instance built by the one-argument constructor sets only this field, and the
         * inner instance sets only order_id and recipient, so the ids and recipient are nested
         * under this key.
         */
        @SerializedName("vehicle_result")
        private vehicle_result vehicle_result;
        private int[] order_id;
        private String recipient;

        public vehicle_result(vehicle_result vehicle_result) {
            this.vehicle_result = vehicle_result;
        }

        public vehicle_result(int[] order_id, String recipient) {
            this.order_id = order_id;
            this.recipient = recipient;
        }
    }

}
