/*
 * Lets a driver confirm which pickups of one order were collected. Codes are scanned either
 * through a broadcast receiver registered while the screen is in the foreground, or through a
 * scanner activity started for a result. Each matching scan marks its pickup as status 2 with one
 * loaded unit and refreshes the list. Accept checks the pickup states and derives an order status.
 * It then stamps the order with a timestamp and the last known location, stores it in the session
 * cache, and returns RESULT_OK to the caller.
 */
package com.evnetra.drivin.app.activities;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evnetra.drivin.app.CxpBarCode.DataEditing;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.adapters.PickupAdapter;
import com.evnetra.drivin.app.dialogs.MessageDialogFragment;
import com.evnetra.drivin.app.dialogs.YesNoDialogFragment;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.DrivinPickup;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.model.Product;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.session.RouteCache;
import com.evnetra.drivin.app.session.SessionCache;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class PickupActivity extends AppCompatActivity implements PickupAdapter.PickupSelectedListener ,
        DataEditing.OnfinishScannerListener{

    /**
     * Builds the launch intent; onCreate reads the order and address back by these keys.
     */
    public static Intent getIntent(final Context context, final Orden orden, final ArrayList<Product> productos, final Address address) {
        final Intent intent = new Intent(context, PickupActivity.class);
        intent.putExtra("orden", (Parcelable) orden);
        intent.putExtra("address", (Parcelable) address);
        intent.putParcelableArrayListExtra("productos", productos);
        return intent;
    }

    private Address mAddress;
    private TextView textViewAddress1,textViewPlate;
    private ListView listView;
    private Button buttonAccept,mButton_scan;
    private ArrayList<DrivinPickup> drivinPickupArrayList;
    private PickupAdapter mAdapterPickup;
    private Orden mOrden;
    private DataEditing dataEditing;
    /**
     * Extra key under which the scanner activity's result carries the scanned code.
     */
    public static final String KEY_OT = "otot";
    private Vehicle mVehicle;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pickup);
        mOrden = (Orden) getIntent().getParcelableExtra("orden");
        mAddress = (Address) getIntent().getParcelableExtra("address");
        // The vehicle comes from the session's active vehicle, not from the intent.
        mVehicle = SessionCache.getCache(this).getActiveVehicle();
        // The adapter, the scan matching and the accept checks all work on this order's pickup
        // list.
        drivinPickupArrayList = mOrden.getDrivin_pickups();
        bindView();
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    private void bindView(){
        textViewAddress1 = (TextView) findViewById(R.id.textViewAddress1);
        mButton_scan = (Button) findViewById(R.id.mButton_scan);
        textViewPlate = (TextView) findViewById(R.id.textViewPlate);
        listView = (ListView) findViewById(R.id.listView);
        buttonAccept = (Button) findViewById(R.id.buttonAccept);
        textViewAddress1.setText(mAddress.getAddress_1());
        textViewPlate.setText(mVehicle.getLicensePlate());
        mAdapterPickup = new PickupAdapter(this,drivinPickupArrayList,this);
        listView.setAdapter(mAdapterPickup);
        buttonAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkConditions();
            }
        });
        mButton_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(),NewScannerActivity.class);
                // 105: pickup scan action
                intent.putExtra(NewScannerActivity.KEY_ACTION,NewScannerActivity.ACTION_SCAN_SIMPLE);
                // Request code 200 is the one onActivityResult checks.
                startActivityForResult(intent,200);
            }
        });
    }
    private void checkConditions(){
        boolean cumpleAccepted = false;
        boolean cumplePCA = false;
        // Status 1 blocks saving, 2 is what a matching scan sets, and 4 is what the dialog sets
        // together with zero loaded units.
        for(final DrivinPickup drivinPickup: drivinPickupArrayList){
            if(drivinPickup.getPickup_status_id()==1){
                // The first pickup still at status 1 stops the check and asks the user. Confirming
                // moves every status-1 pickup to 4 with zero units, but nothing is saved until
                // Accept is pressed again.
                YesNoDialogFragment.newInstance(getString(R.string.dialog_title_warning), getString(R.string.no_pending_orders), new YesNoDialogFragment.YesNoDialogListener() {
                    @Override
                    public void onYesNoDialogPositiveClick(DialogFragment dialog) {
                        for(final DrivinPickup drivinPickup: drivinPickupArrayList){
                            if(drivinPickup.getPickup_status_id()==1) {
                                drivinPickup.setPickup_status_id(4);
                                drivinPickup.setLoaded_units(0);
                            }
                        }
                        mAdapterPickup.notifyDataSetChanged();

                    }
                }).show(getFragmentManager(), "yesno");
                return;
            }else if(drivinPickup.getPickup_status_id()==2){
                cumpleAccepted = true;
            }else if(drivinPickup.getPickup_status_id()==4){
                cumplePCA = true;
            }

        }
        // At least one status-2 pickup is required: a mix of 2 and 4 gives order status 3, and
        // only 2s give 2. For example, [2, 4] gives 3, [2, 2] gives 2, and [4, 4] only shows the
        // toast. saveOrder replaces this value whenever the order has products.
        if(cumpleAccepted){
            if(cumplePCA){
                mOrden.setOrder_status_id(3);
            }else{
                mOrden.setOrder_status_id(2);
            }
            saveOrder(mOrden);
        }
        else
            Toast.makeText(this,getString(R.string.must_accept_one_piece),Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish(); // close this activity and return to preview activity (if there is any)
        }
        return super.onOptionsItemSelected(item);
    }
    public void exitActivity(){
        Intent returnIntent = new Intent();
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onPickupSelected(DrivinPickup drivinPickup) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering in onResume and unregistering in onPause pairs each registration with one
        // unregister; the receiver instance is created once and reused.
        registerScanner();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterScanner();
    }

    private void registerScanner(){
        if (dataEditing==null) {
            dataEditing = new DataEditing(this,true);
        }
        // Only broadcasts carrying this barcode-data action reach the receiver.
        final IntentFilter filter = new IntentFilter("action.chilexpress.BARCODE_DATA");
        this.registerReceiver(this.dataEditing, filter);
    }
    private void unregisterScanner(){
        if(dataEditing!=null){
            this.unregisterReceiver(this.dataEditing);
        }
    }

    @Override
    public void finishScanner(String ot, String route_version) {
        // Receiver callback; only the scanned code takes part in the matching.
        checkExistingPickup(ot);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for the scan request carries a code; cancelled results and
        // other request codes are ignored.
        if(requestCode == 200){
            if(resultCode == Activity.RESULT_OK){
                checkExistingPickup(data.getStringExtra(KEY_OT));
            }
        }


    }

    private void checkExistingPickup(String KeyCode){
        boolean boolExisting = false;
        // Matches the first pickup with an equal code and stops, so only that pickup is marked,
        // and scanning the same code again leaves it unchanged.
        for(final DrivinPickup drivinPickup: drivinPickupArrayList){
            if(drivinPickup.getCode().equals(KeyCode)){
                drivinPickup.setLoaded_units(1);
                drivinPickup.setPickup_status_id(2);
                boolExisting = true;
                break;
            }
        }
        if(boolExisting){
            Toast.makeText(this,getString(R.string.found),Toast.LENGTH_SHORT).show();
            mAdapterPickup.notifyDataSetChanged();
        }else{
            // An unknown code shows a dialog echoing the code and changes no pickup.
            MessageDialogFragment.newInstance(
                    getString(R.string.dialog_title_warning),
                    getString(R.string.not_found) + ": " + KeyCode, null).show(getFragmentManager(), "message");
        }
    }
    public void saveOrder(final Orden orden){
        final SessionCache mCache = SessionCache.getCache(this);
        // The time zone does not affect getTimeInMillis, so the stamp is epoch milliseconds as
        // text. The same stamp is shared by the products, the order and any newly loaded pickups.
        final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        final String timestamp = String.valueOf(cal.getTimeInMillis());
        // Overrides the status chosen in checkConditions unless the order has no products.
        final int newStatus = getAddressStatus(orden);
        for(final Product product : orden.getProductos()) product.setEditedTimestamp(timestamp);
        orden.setOrder_status_id(newStatus);
        orden.setEditedTimestamp(timestamp);
        final RouteCache.SerializableLatLng serializableLatLng = mCache.getLastLocation();
        double lat_old = 0;
        double lng_old = 0;
        long time_old = 0;
        // Without a last location, the order gets a latitude, longitude and location time of zero.
        if (serializableLatLng != null) {
            lat_old = serializableLatLng.getLatitude();
            lng_old = serializableLatLng.getLongitude();
            time_old = serializableLatLng.getmLocationTimestamp();
        }
        orden.setLatitude(lat_old);
        orden.setLongitude(lng_old);

        final double mSpeed = mCache.getmLastSpeed();
        final float mAccuracy = mCache.getmLastAccuracy();
        orden.setmSpeed(mSpeed);
        orden.setmAccuracy(mAccuracy);
        orden.setmLocationTimestamp(time_old);

        // Stores the order, then reloads the cache's order list into the active address and flags
        // that address for update.
        mCache.updateOrderList(orden);
        final ArrayList<Orden> ordenes = mCache.getOrdenList();
        mCache.getActiveAddress().setOrders(ordenes);
        mCache.getActiveAddress().setShouldUpdate(true);
        // Status-2 pickups without a loaded-at stamp get this save's timestamp, while existing
        // stamps are kept; this runs after the cache update above.
        for (final DrivinPickup drivinPickup: orden.getDrivin_pickups()) {
            if (drivinPickup.getPickup_status_id() == 2
                    && (drivinPickup.getLoaded_at() == null || drivinPickup.getLoaded_at().isEmpty())) {
                drivinPickup.setLoaded_at(timestamp);
            }
        }
        exitActivity();
    }

    public int getAddressStatus(final Orden orden) {
        // An order with no products keeps its current status.
        if (orden.getProductos().size() == 0) return orden.getOrder_status_id();
        boolean same_orders = true;
        int last_status = ((Product) orden.getProductos().get(0)).getStatus_id();

        // Compares each product with the previous one, and any change clears same_orders, which
        // amounts to checking that all statuses are equal. For example, [2, 2, 2] gives 2 and [2,
        // 4, 2] gives 3.
        for (final Product product : orden.getProductos()) {
            if (product.getStatus_id() != last_status) {
                same_orders = false;
            }
            last_status = product.getStatus_id();
        }
        // mixed product states give status 3
        return (!same_orders) ? 3 : last_status;
    }
}
